package se.bramelix.myheatpump.config.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.bramelix.myheatpump.R;

/** Adapter for rendering a list of available wifi networks */
public class NetworkAdapter extends RecyclerView.Adapter<NetworkAdapter.ViewHolder> implements Iterable<NetworkModel> {

    private static String TAG = "NetworkAdapter";

    private List<NetworkModel> networks = new ArrayList<>();
    private OnItemClickListener clickListener;

    /** Gets all retrieved network models */
    public List<NetworkModel> getNetworks() {
        return networks;
    }

    /** Sets the on-click listener for the network items */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.config_network_list_item, parent, false);
        ViewHolder vh = new ViewHolder(view);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NetworkModel network = this.networks.get(position);
        holder.title.setText(network.getSSID());

        // Let the signal bar show based on the signal level
        ImageView icon = holder.image;
        int level = network.getLevel();

        if(level >= -50) { // -50 to 0 dBm is excellent
            icon.setImageResource(R.drawable.config_network_wifi_4_icon);
        }
        else if(level >= -60 && level < -50) { // -60 to -50 dBm is good
            icon.setImageResource(R.drawable.config_network_wifi_3_icon);
        }
        else if(level >= -70 && level < -60) { // -70 to -60 dBm is okay
            icon.setImageResource(R.drawable.config_network_wifi_2_icon);
        }
        else if(level >= -80 && level < -70) { // -80 to -70 dBm is weak
            icon.setImageResource(R.drawable.config_network_wifi_1_icon);
        }
        else { // Anything lower than -80 dBm is not usable
            icon.setImageResource(R.drawable.config_network_wifi_0_icon);
        }
    }


    @Override
    public int getItemCount() {
        return this.networks.size();
    }

    @Override
    public Iterator<NetworkModel> iterator() {
        return this.getNetworks().iterator();
    }


    /** Holds information about a network list item, used for re-use when scrolling through the list */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        ImageView image;

        public ViewHolder (View view) {
            super(view);

            this.title = view.findViewById(R.id.network_title);
            this.image = view.findViewById(R.id.network_icon);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(this.getAdapterPosition(), view);
        }
    }

    /** Interface for listening for click events */
    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }
}
