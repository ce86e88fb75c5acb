/*
 * Main screen listing the monitored servers, opened either normally or by the widget host to
 * configure a widget with an app widget id. Each resume ensures the ping service is running,
 * reloads the servers from FileRepository into the list, and listens for UPDATE_LIST broadcasts so
 * the list reloads while it is visible; the receiver is dropped on pause. Tapping a row opens the
 * edit screen for that server key, or, when a widget id was given, links the widget to that key
 * and finishes. New servers are capped at five and are created through the edit screen, whose
 * result triggers another reload.
 */
package net.priridex.pingmyserver;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Random;

import net.priridex.pingmyserver.model.ServerInfoCollection;
import net.priridex.pingmyserver.repositories.FileRepository;
import net.priridex.pingmyserver.services.PingService;
import net.priridex.pingmyserver.utils.AnalyticsHelper;

public class PingMyServer extends ActionBarActivity  {

    /**
     * Null until the first UpdateView builds the list; UpdateView uses this to choose between
     * creating and refreshing.
     */
    ListAdapter listadapter;
    ListView listview;
    /**
     * Greater than zero only when the widget host started this screen for configuration; zero or
     * less means normal list use.
     */
    private int mAppWidgetId;
    /**
     * Key returned by the edit screen after a save, or 0 after a cancel; reset to 0 on each
     * resume.
     */
    private int lastServerCreatedKey;

    private BroadcastReceiver dataUpdaterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("info", "PingMyServer receiving broadcast: " + intent.getAction());
            // Only UPDATE_LIST leads to a reload; the filter registered in onResume should deliver
            // only that action anyway.
            if (intent.getAction().equals("UPDATE_LIST"))
            {
                UpdateView();
            }
        }
    };

    @Override
    protected void onResume()
    {
        super.onResume();
        PingService.EnsureExecution(getApplicationContext());

        lastServerCreatedKey = 0;
        UpdateView();

        // Registered after the reload and removed in onPause, so broadcasts refresh the list only
        // while the screen is in the foreground.
        registerReceiver(dataUpdaterReceiver, new IntentFilter("UPDATE_LIST"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(dataUpdaterReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AnalyticsHelper tracker = ((PingMyServerApp) this.getApplication()).getAnalyticsHelper();
        tracker.SendScreenName("List Server", this.getApplication());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle("Ping my server");
        setContentView(R.layout.activity_ping_my_server);

        PingService.EnsureExecution(getApplicationContext());

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras != null) {
            // INVALID_APPWIDGET_ID (zero) is the default when the extras carry no widget id.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            if (mAppWidgetId > 0)
            {
                Toast.makeText(getApplicationContext(), "Please, select an item", Toast.LENGTH_LONG).show();
            }
        } else
        {
            mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        }

        // UpdateView must run first because it assigns listview, which both LoadFirstTimeMessage
        // and LoadAds read through getCount.
        UpdateView();
        LoadFirstTimeMessage();
        LoadAds();
    }

    private void LoadFirstTimeMessage()
    {
        if (listview.getCount() == 0)
        {
            Toast.makeText(this, "Add an item to start monitoring!", Toast.LENGTH_SHORT).show();
        }
    }

    private void LoadAds()
    {
        AdView mAdView = (AdView) findViewById(R.id.adView);

        // A true result loads an ad and false removes the ad view. With no servers the view is
        // always removed; otherwise an ad loads about half the time.
        if (!shouldLoadAds())
        {
            LinearLayout listContainer = (LinearLayout)findViewById(R.id.listContainer);

            mAdView.setVisibility(View.INVISIBLE);
            listContainer.removeView(mAdView);
        }
        else
        {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            mAdView.loadAd(adRequest);
        }


    }

    /**
     * nextInt can be negative, where % 2 gives -1 or 0, so only a remainder of exactly zero counts
     * as a hit.
     */
    private boolean shouldLoadAds()
    {
        boolean output = false;
        if (listview.getCount() > 0)
        {
            Random r = new Random();
            if (r.nextInt() % 2 == 0)
            {
                output = true;
            }
        }
        return output;
    }

    /**
     * The first call builds the ListView and adapter; later calls reload the servers from
     * FileRepository and redraw the existing adapter.
     */
    private void UpdateView()
    {
        if (listadapter == null)
        {
            CreateListView();
        } else
        {
            listadapter.setData(FileRepository.getInstance().getServers(getApplicationContext()));
            listadapter.notifyDataSetChanged();
        }
    }

    private void CreateListView()
    {
        ServerInfoCollection items = FileRepository.getInstance().getServers(this.getApplicationContext());

        listview = (ListView)findViewById(R.id.listView);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                Log.d("info", "list item clicked: " + String.valueOf(position));

                // In normal mode the edit screen opens for the tapped server; in widget mode the
                // tap only picks the server for the widget.
                if (mAppWidgetId <= 0)
                {
                    final Intent i = new Intent(getApplicationContext(), PingMyServerEditServer.class);
                    // id is the adapter's item id, the server Key, narrowed to int.
                    i.putExtra("item-id", (int) id);
                    startActivityForResult(i, PingMyServerEditServer.CREATE_SERVER_REQUEST);
                }
                else
                {
                    SaveWidget(getApplicationContext(), (int) id);
                }
            }
        });

        this.listadapter = new ListAdapter(this, items);
        this.listview.setAdapter(listadapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The key is recorded only for the edit request code, but the list reloads after any
        // returned activity.
        if (requestCode == PingMyServerEditServer.CREATE_SERVER_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                this.lastServerCreatedKey = data.getIntExtra("new-server-key", 0);
            } else
            {
                this.lastServerCreatedKey = 0;
            }
        }

        UpdateView();
    }

    /**
     * Links a widget to a server: pushes a first blank layout, stores the key under
     * "serverKey-<widgetId>" in the "pref" preferences, returns RESULT_OK with the widget id to
     * the host, draws the widget with that server's data, starts pinging and closes. For example,
     * widget 7 and server key 3 store "serverKey-7" = 3.
     */
    protected void SaveWidget(Context context, int newServerKey)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ping_my_server_widget);

        appWidgetManager.updateAppWidget(mAppWidgetId, views);

        SharedPreferences prefs = GetPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("serverKey-" + String.valueOf(mAppWidgetId), newServerKey);
        // commit writes synchronously, so the updateAppWidget call below already reads the new key
        // from the same preferences.
        editor.commit();

        Intent updateIntent = new Intent();
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // The widget host takes RESULT_OK carrying EXTRA_APPWIDGET_ID as a finished configuration.
        setResult(RESULT_OK, updateIntent);

        PingMyServerWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);
        PingService.EnsureExecutionAndExecute(getApplicationContext());

        finish();
    }

    /**
     * PingMyServerWidget opens the same "pref" file by name, so the two must agree.
     */
    protected SharedPreferences GetPreferences(Context context)
    {
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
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

    public void createNew(View view)
    {
        // The count comes from the list view, which shows every stored server, so a sixth server
        // is refused here.
        if (listview.getCount() >= 5)
        {
            Toast.makeText(getApplicationContext(), "Only up to 5 servers are allowed", Toast.LENGTH_SHORT).show();
        } else
        {
            Intent intent = new Intent(this, PingMyServerEditServer.class);
            startActivityForResult(intent, PingMyServerEditServer.CREATE_SERVER_REQUEST);
        }
    }
}
