/*
 * Lists the given installed packages as rows with an icon, a name and a switch, and keeps the
 * DISABLED_APPS preference in step with the switches. A row's switch is on unless its package is
 * in the stored list. Each toggle reads the list again, updates it and writes it back, then tells
 * the optional Listener. checkAll and uncheckAll rewrite the whole list and rebind every row from
 * it.
 */
package com.galdania.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdania.client.Utils.InstalledPackage;
import com.galdania.client.Utils.PerAppTools;
import com.galdania.client.Utils.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A row per installed app with a switch; apps switched off are stored in DISABLED_APPS and left
 * out of the tunnel.
 */
public class PerAppAdapter extends RecyclerView.Adapter<PerAppAdapter.ViewHolder> {

    /**
     * Called after the new list has been saved, so a listener that reads DISABLED_APPS already
     * sees the change.
     */
    public interface Listener {
        void onChanged(String appPackage, boolean checked);
    }

    private final Context mContext;
    private final List<InstalledPackage> mPackages;
    private Listener mListener;

    public PerAppAdapter(Context context, List<InstalledPackage> packages) {
        mContext = context;
        mPackages = packages;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        Switch state;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.img_icon);
            name = view.findViewById(R.id.txt_name);
            state = view.findViewById(R.id.sw_app);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_per_app, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        InstalledPackage app = mPackages.get(position);
        holder.icon.setImageDrawable(app.icon);
        holder.name.setText(app.appname);
        // The holder may be recycled from another row, so its old listener is detached first;
        // otherwise setChecked below would fire it and save the previous row's package.
        holder.state.setOnCheckedChangeListener(null);
        // Checked means "not disabled": a package in the stored list shows its switch off.
        holder.state.setChecked(!PerAppTools.getDisabledPackages(mContext).contains(app.pname));
        holder.state.setOnCheckedChangeListener((button, checked) -> {
            // The list is read again on each toggle rather than captured at bind time, so changes
            // made through other rows since then are kept.
            List<String> disabled = PerAppTools.getDisabledPackages(mContext);
            // Removing first and adding only when unchecked keeps each package in the list at most
            // once. Example: stored "a,b" and b switched on gives "a"; c switched off gives "a,c".
            disabled.remove(app.pname);
            if (!checked)
                disabled.add(app.pname);
            saveDisabled(disabled);
            if (mListener != null)
                mListener.onChanged(app.pname, checked);
        });
    }

    @Override
    public int getItemCount() {
        return mPackages.size();
    }

    public void checkAll() {
        // An empty list is stored as an empty string, so every switch reads as on after the
        // rebind.
        saveDisabled(new ArrayList<>());
        notifyDataSetChanged();
    }

    public void uncheckAll() {
        List<String> disabled = new ArrayList<>();
        // Only the packages in this adapter are listed; any others stored earlier are dropped from
        // the preference.
        for (InstalledPackage app : mPackages)
            disabled.add(app.pname);
        saveDisabled(disabled);
        notifyDataSetChanged();
    }

    private void saveDisabled(List<String> packages) {
        // Entries are joined with commas and no spaces, e.g. ["a","b"] becomes "a,b".
        SharedPreferenceHelper.setSharedPreferenceString(mContext, "DISABLED_APPS", String.join(",", packages));
    }
}
