/*
 * Binds a ServerInfoCollection to a ListView, one row per server showing its name, the latency and
 * time of its last ping, and a status icon. Row ids are server keys, not positions, so item clicks
 * in the list screen receive a key. Each row's delete button opens a Yes/No dialog, and Yes
 * removes that server from the shared collection, writes the collection back through
 * FileRepository and redraws the list. setData swaps in a freshly loaded collection, and
 * PingMyServer follows it with notifyDataSetChanged.
 */
package net.priridex.pingmyserver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import net.priridex.pingmyserver.model.Ping;
import net.priridex.pingmyserver.model.ServerInfo;
import net.priridex.pingmyserver.model.ServerInfoCollection;
import net.priridex.pingmyserver.repositories.FileRepository;
import net.priridex.pingmyserver.utils.ViewHelper;

public class ListAdapter extends BaseAdapter
{
    private ServerInfoCollection data;
    /**
     * Static, so all adapters share it, and each constructor call replaces it; getView depends on
     * a constructor having run first.
     */
    private static LayoutInflater inflater=null;
    private Context context;

    public ListAdapter(Context context, ServerInfoCollection data) {
        this.context = context;
        this.data = data;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(ServerInfoCollection data)
    {
        this.data = data;
    }

    public int getCount() {
        // Every count and item call reads data.Servers directly, so data must be non-null before
        // the list asks for rows.
        return data.Servers.size();
    }

    public Object getItem(int position) {
        return data.Servers.get(position);
    }

    public long getItemId(int position) {
        // The server's Key is the row id; PingMyServer passes it on to the edit screen or stores
        // it for a widget.
        return data.Servers.get(position).Key;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only a missing row is inflated and recycled rows are reused, so every field below is set
        // again on each call or it would keep the previous server's values.
        View vi=convertView;
        if(convertView==null)
            vi = inflater.inflate(R.layout.row, null);

        ServerInfo item = data.Servers.get(position);
        TextView text=(TextView)vi.findViewById(R.id.rowitem_name);
        text.setText(item.Name);

        ImageButton deletebutton = (ImageButton)vi.findViewById(R.id.rowitem_delete);
        deletebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The listener keeps the position the row had when it was bound, and the server is
                // looked up by that index only when Yes is pressed.
                DialogInterface.OnClickListener dialogClickListener = new DeleteDialogOnClickListener(position, ListAdapter.this.context);

                builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });

        TextView textlatency=(TextView)vi.findViewById(R.id.rowitem_lastlatency);
        TextView textLast=(TextView)vi.findViewById(R.id.rowitem_lastping);

        if (item.LastPing != null)
        {
            textlatency.setText("latency: " + String.valueOf(item.LastPing.Latency) + " ms");
            // The latency text is always written, but it is shown only for an Ok result.
            if (item.LastPing.Result != Ping.PingResult.Ok)
            {
                textlatency.setVisibility(View.INVISIBLE);
            } else
            {
                textlatency.setVisibility(View.VISIBLE);
            }
            // Only the time of day is formatted, in the device's default locale.
            textLast.setText("last: " + SimpleDateFormat.getTimeInstance().format(item.LastPing.Date));

            ImageView imageview = (ImageView)vi.findViewById(R.id.row_imageview);
            // ViewHelper picks the icon from the ping's result.
            imageview.setImageResource(ViewHelper.GetIconResource(item.LastPing));
        }
        else
        {
            // The icon goes back to the row layout's red default, so a recycled row does not keep
            // the icon of the server it showed before.
            ((ImageView)vi.findViewById(R.id.row_imageview)).setImageResource(R.drawable.light_red);
            textlatency.setVisibility(View.INVISIBLE);
            textLast.setText("Waiting for information...");
        }

        return vi;
    }

    /**
     * Handles both dialog buttons for one row; it needs the adapter's collection, so it is an
     * inner class.
     */
    private class DeleteDialogOnClickListener implements DialogInterface.OnClickListener {
        private int position;
        private Context context;

        public DeleteDialogOnClickListener(int position, Context context) {
            this.position = position;
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // The server is removed from the in-memory collection, then the whole
                    // collection is saved, then the list redraws from that same object.
                    ListAdapter.this.data.DeleteServer(ListAdapter.this.data.Servers.get(position));
                    FileRepository.getInstance().saveServers(context, ListAdapter.this.data);
                    ListAdapter.this.notifyDataSetChanged();
                    break;

                // No changes nothing; the dialog dismisses itself.
                case DialogInterface.BUTTON_NEGATIVE:

                    break;
            }
        }
    }
}
