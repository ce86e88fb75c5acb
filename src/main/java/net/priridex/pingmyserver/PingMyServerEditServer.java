/*
 * Form for creating or editing one server: name, address with a protocol picked in a spinner, ping
 * interval and a notify flag. An "item-id" extra holding an existing key loads that server into
 * the form and switches the title to edit mode. Save validates every field, writes the collection
 * through FileRepository, triggers the ping service, returns the server key to the caller and
 * refreshes widgets. The result defaults to RESULT_CANCELED, so leaving without saving reports a
 * cancel.
 */
package net.priridex.pingmyserver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import net.priridex.pingmyserver.model.ServerInfo;
import net.priridex.pingmyserver.model.ServerInfoCollection;
import net.priridex.pingmyserver.repositories.FileRepository;
import net.priridex.pingmyserver.services.PingService;
import net.priridex.pingmyserver.services.UpdateService;
import net.priridex.pingmyserver.utils.AnalyticsHelper;

import org.apache.commons.validator.routines.UrlValidator;

public class PingMyServerEditServer extends ActionBarActivity {

    /**
     * Key of the server being edited; zero or less means a new server is created on Save.
     */
    private int instanceId;
    /**
     * Request code PingMyServer uses for both creating and editing.
     */
    public final static int CREATE_SERVER_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before anything else so that a back press at any point reports a cancel to the list
        // screen.
        setResult(RESULT_CANCELED);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ping_my_server_new_server);

        PingService.EnsureExecution(getApplicationContext());

        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Save(v.getContext());
            }
        });

        this.setTitle("New server");
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            instanceId = extras.getInt("item-id", 0);
            // The title changes only when the server was found and its fields filled in.
            if (Load(instanceId)) this.setTitle("Edit server");
        }

        AnalyticsHelper tracker = ((PingMyServerApp) this.getApplication()).getAnalyticsHelper();
        tracker.SendScreenName("Edit Server", this.getApplication());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean Load(int id)
    {
        ServerInfo tmpData;
        // Any exception while reading the collection or looking up the id makes Load return false
        // and leaves the form empty.
        try
        {
            ServerInfoCollection servers = FileRepository.getInstance().getServers(getApplicationContext());
            tmpData = servers.getServerById(id);
        } catch (Exception ex)
        {
            return false;
        }

        this.GetEditName().setText(tmpData.Name);
        this.GetEditUrl().setText(tmpData.Url.replaceAll("http://", "").replaceAll("https://", ""));
        this.GetSpinnerProtocol().setSelection(tmpData.Url.startsWith("https://") ? 1 : 0);
        this.GetEditInterval().setText(String.valueOf(tmpData.Interval));
        this.GetNotifyCheck().setChecked(tmpData.Notify);
        return true;
    }

    public void Save(Context context)
    {
        if (this.IsValid())
        {
            ServerInfoCollection servers = FileRepository.getInstance().getServers(context);
            // A null collection is replaced by an empty one so a first server can be added.
            if (servers == null) servers = new ServerInfoCollection();

            ServerInfo tmpData;
            if (this.instanceId <= 0)
            {
                tmpData = new ServerInfo();
            }
            else
            {
                tmpData = servers.getServerById(this.instanceId);
            }

            tmpData.Name = GetEditName().getText().toString();
            // The stored Url is the spinner's selected item text joined to the typed address, the
            // same string ValidateUrl checked.
            tmpData.Url= GetSpinnerProtocol().getSelectedItem() + GetEditUrl().getText().toString();
            // Cannot fail here, because IsValid has already parsed this text as a positive int.
            tmpData.Interval = Integer.parseInt(GetEditInterval().getText().toString());
            tmpData.Notify = GetNotifyCheck().isChecked();

            int newServerKey;
            if (this.instanceId <= 0)
            {
                // AddServer returns the key it gave the new server, which is passed back to the
                // caller.
                newServerKey = servers.AddServer(tmpData);
            }
            else
            {
                newServerKey = this.instanceId;
            }

            FileRepository.getInstance().saveServers(context, servers);

            PingService.EnsureExecutionAndExecute(getApplicationContext());

            // The list started this activity for a result: it gets RESULT_OK and the server key.
            Intent resultData = new Intent();
            resultData.putExtra("new-server-key", newServerKey);
            this.setResult(RESULT_OK, resultData);

            this.finishActivity(RESULT_OK);

            // Widgets are redrawn so any widget linked to this server shows the new values.
            UpdateService.UpdateWidgets(this.getApplication());

            finish();
        }
    }

    private EditText GetEditName()
    {
        return (EditText)findViewById(R.id.edittext_name);
    }

    private Spinner GetSpinnerProtocol()
    {
        return (Spinner)findViewById(R.id.spinner_protocol);
    }

    private EditText GetEditUrl()
    {
        return (EditText)findViewById(R.id.edittext_url);
    }

    private EditText GetEditInterval()
    {
        return (EditText)findViewById(R.id.edittext_repeat_time);
    }

    private CheckBox GetNotifyCheck()
    {
        return (CheckBox)findViewById(R.id.chk_notify);
    }

    /**
     * Each validator runs before output is checked, so all three run even after a failure, and
     * every invalid field shows its error at once.
     */
    public boolean IsValid()
    {
        boolean output = true;

        if (this.ValidateName() && output)
        {
            output = true;
        } else
        {
            output = false;
        }
        if (this.ValidateUrl() && output)
        {
            output = true;
        } else
        {
            output = false;
        }
        if (this.ValidateInterval() && output)
        {
            output = true;
        } else
        {
            output = false;
        }

        return output;
    }

    protected boolean ValidateName()
    {
        boolean output;
        EditText edit = this.GetEditName();

        if (edit.getText().length() == 0)
        {
            edit.setError("Mandatory");
            output = false;
        } else
        {
            output = true;
        }
        return output;
    }

    protected boolean ValidateUrl()
    {
        boolean output;
        EditText edit = this.GetEditUrl();

        // Builds the same joined string that Save stores, so what is checked is what gets saved.
        String tmpUrl = "" + this.GetSpinnerProtocol().getSelectedItem() + edit.getText();
        UrlValidator urlValidator = new UrlValidator();

        // A default UrlValidator accepts only http, https and ftp schemes, and a missing or
        // malformed host fails.
        if (!urlValidator.isValid(tmpUrl))
        {
            edit.setError("Needs to be a url");
            output = false;
        } else
        {
            output = true;
        }
        return output;
    }

    /**
     * Empty text or a value of zero or less sets "Mandatory"; text that parseInt rejects, such as
     * "abc" or a number beyond int range, sets "Error". For example "0" gives Mandatory, "abc"
     * gives Error and "30" passes.
     */
    protected boolean ValidateInterval()
    {
        boolean output = false;
        EditText edit = this.GetEditInterval();

        try
        {
            String text = edit.getText().toString();
            if (text.length() == 0)
            {
                edit.setError("Mandatory");
            } else
            {
                int intvalue = Integer.parseInt(text);
                if (intvalue <= 0)
                {
                    edit.setError("Mandatory");
                } else
                {
                    output = true;

                }
            }
        } catch (Exception ex)
        {
            edit.setError("Error");
        }

        return output;
    }
}
