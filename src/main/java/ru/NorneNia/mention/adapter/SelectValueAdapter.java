/*
 * Lists NamedValue entries as plain text rows for the user to pick from. onCreateViewHolder
 * inflates a row, and its holder finds the row's views once. onBindViewHolder passes through
 * bindViewHolder to fillItemView, which sets the name and a click handler. A tap on a row's text
 * sends that row's position to actionListener.onPositionSelected. Failures are reported through
 * AppHelper with a stage string rather than thrown.
 */
package ru.NorneNia.mention.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.model.MenuListener;
import ru.NorneNia.mention.model.NamedValue;

/**
 * Unlike the card adapters, it has no menu, placeholder entry or remove method. Rows only show a
 * name and report taps.
 */
public class SelectValueAdapter extends RecyclerView.Adapter {

    private View rootView;

    private String logTag = "";
    private String noDataText = "";
    private List<NamedValue> items;
    private MenuListener actionListener;
    private AppHelper errorLogger;
    private SignedStringDecoder stringResolver;

    /**
     * Stores the list by reference. errorLogger must already hold a Context, since the placeholder
     * text is read from resources here.
     */
    public SelectValueAdapter(List<NamedValue> listItems, MenuListener actionListener, AppHelper errorLogger, SignedStringDecoder stringResolver) {
        this.items = listItems;
        this.actionListener = actionListener;
        this.errorLogger = errorLogger;
        this.stringResolver = stringResolver;
        this.logTag = stringResolver.getString(132);

        this.noDataText = this.errorLogger.getContext().getResources().getString(R.string.err_no_data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only SelectValueViewHolder instances.
        SelectValueViewHolder targetHolder = (SelectValueViewHolder) holder;
        bindViewHolder(targetHolder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's container and text views once. A failed cast is reported with stage "2".
     */
    class SelectValueViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout containerView;
        private TextView titleView;

        public SelectValueViewHolder(View itemView) {
            super(itemView);

            String methodTag = "";
            String errorTag = logTag + stringResolver.getString(117);
            String stageTag = "1";

            try {
                rootView = itemView;

                stageTag = "2";
                containerView = (LinearLayout) rootView.findViewById(R.id.card_list_view);
                titleView = (TextView) rootView.findViewById(R.id.card_list_name);

            } catch (Exception e) {
                errorLogger.sendErrorReport(errorTag, stageTag, e);
            }
        }
    }

    /**
     * Stage strings 1 to 4 mark the failing step. items.get runs first, so a position outside the
     * list throws and is reported with stage "1".
     */
    private void fillItemView(SelectValueViewHolder holder, final int position) {

        String methodTag = "";
        String errorTag = logTag + stringResolver.getString(46);
        String stageTag = "1";
        try {
            final NamedValue item = items.get(position);

            if (getItemCount() > 0) {
                stageTag = "2";
                holder.titleView.setText(item.getName());
                stageTag = "3";
                // Only the text view is clickable, not the whole container. Each bind replaces the
                // listener, so a recycled holder reports its new position.
                holder.titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionListener.onPositionSelected(position);
                    }
                });
            } else {
                stageTag = "4";
                holder.titleView.setText(noDataText);
            }
        } catch (Exception e) {
            errorLogger.sendErrorReport(errorTag, stageTag, e);
        }
    }

    public void bindViewHolder(SelectValueViewHolder holder, int position) {
        fillItemView(holder, position);
    }

    public SelectValueViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. parent only supplies
        // layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_select_value, parent, false);
        SelectValueViewHolder holder = new SelectValueViewHolder(v);

        return holder;
    }

}
