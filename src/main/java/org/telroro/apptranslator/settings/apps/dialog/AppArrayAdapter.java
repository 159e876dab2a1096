package org.telroro.apptranslator.settings.apps.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.telroro.apptranslator.R;
import org.telroro.apptranslator.settings.apps.SimpleAppInfo;

/**
 * Rows of the add-app dialog: each app's icon and label. A null item is the placeholder row shown
 * while the apps are still being loaded.
 */
public class AppArrayAdapter extends ArrayAdapter<SimpleAppInfo> {
    private final int resource;

    public AppArrayAdapter(Context context, int resource, List<SimpleAppInfo> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        ImageView iconView = (ImageView) view.findViewById(R.id.apps_list_icon);
        TextView labelView = (TextView) view.findViewById(R.id.apps_list_label);

        SimpleAppInfo simpleAppInfo = getItem(position);
        if (simpleAppInfo == null) {
            // Placeholder until InfoRetrieverTask hands over the list
            iconView.setImageDrawable(null);
            labelView.setText(R.string.apps_list_loading);
        } else {
            // The icon is the default one until its real icon is loaded
            iconView.setImageDrawable(simpleAppInfo.getIcon());
            labelView.setText(simpleAppInfo.getLabel());
        }

        return view;
    }
}
