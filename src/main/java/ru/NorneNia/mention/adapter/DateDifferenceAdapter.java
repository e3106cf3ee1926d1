/*
 * Adapts a caller-owned List of DateDifference entries to a RecyclerView. onCreateViewHolder
 * inflates a card, and its holder finds the card's views once. onBindViewHolder goes through
 * bindViewHolder to fillItemView. Binding builds each title from one of two format strings chosen
 * by the entry's type. Each menu click brackets its popup with VISIBLE and INVISIBLE calls to the
 * static listener. removeItem edits the list in place and then notifies the view. Failures are
 * reported through AppHelper with a stage string rather than thrown.
 */
package ru.NorneNia.mention.adapter;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.model.DateDifference;
import ru.NorneNia.mention.model.MenuListener;

/**
 * Shows DateDifference items as cards with a popup menu on each row. Menu choices go to
 * actionListener with the row position. Popup open and close states go to the static
 * popupStateListener.
 */
public class DateDifferenceAdapter extends RecyclerView.Adapter {

    /**
     * Static, so every instance of this adapter shares one listener, and setPopupStateListener on
     * any instance replaces it for all. It must be set before any menu button is clicked. The click
     * handler calls it unguarded and runs outside fillItemView's try.
     */
    private static OnPopupStateListener popupStateListener;

    /**
     * Overwritten by each holder's constructor, so it holds the item view created last. Only its
     * Context is read here, as the Context for the popup menu.
     */
    private View rootView;

    private String logTag = "";
    private String noDataText = "";
    /**
     * Both are format patterns read once from resources. fillItemView passes the item's title to
     * String.format with one of them.
     */
    private String differenceFromTitle = "";
    private String differenceToTitle = "";
    private List<DateDifference> items;
    private MenuListener actionListener;
    private AppHelper errorLogger;
    private SignedStringDecoder stringResolver;

    public interface OnPopupStateListener {

        /**
         * This adapter sends View.VISIBLE when a row's popup menu opens and View.INVISIBLE when
         * that popup is dismissed.
         */
        void onPopupStateChanged(int visibility);

    }

    /**
     * Keeps the list by reference, so removeItem changes the caller's list too. All three resource
     * strings are read here, so errorLogger must already hold a Context.
     */
    public DateDifferenceAdapter(List<DateDifference> listItems, MenuListener actionListener, AppHelper errorLogger, SignedStringDecoder stringResolver) {
        this.items = listItems;
        this.actionListener = actionListener;
        this.errorLogger = errorLogger;
        this.stringResolver = stringResolver;
        this.logTag = stringResolver.getString(137);

        this.noDataText = this.errorLogger.getContext().getResources().getString(R.string.err_no_data);
        this.differenceFromTitle = this.errorLogger.getContext().getResources().getString(R.string.difference_from_title);
        this.differenceToTitle = this.errorLogger.getContext().getResources().getString(R.string.difference_to_title);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only DateDifferenceViewHolder
        // instances.
        DateDifferenceViewHolder targetHolder = (DateDifferenceViewHolder) holder;
        bindViewHolder(targetHolder, position);
    }

    @Override
    public int getItemCount() {
        // The placeholder entry is counted, so a list holding only the placeholder still shows one
        // row.
        return items.size();
    }

    public void setPopupStateListener(OnPopupStateListener listener) {
        this.popupStateListener = listener;
    }

    class DateDifferenceViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private TextView titleView;
        private TextView infoView;
        private TextView valueView;
        private AppCompatImageView menuButton;

        /**
         * Finds the five card views once. A failed cast is reported with stage "2", and the fields
         * after it stay null, so binds of this holder then fail inside fillItemView's try.
         */
        public DateDifferenceViewHolder(View itemView) {
            super(itemView);

            String methodTag = "";
            String errorTag = logTag + stringResolver.getString(117);
            String stageTag = "1";

            try {
                rootView = itemView;

                stageTag = "2";
                cardView = (CardView) rootView.findViewById(R.id.card_item_date_difference);
                titleView = (TextView) rootView.findViewById(R.id.date_difference_title);
                infoView = (TextView) rootView.findViewById(R.id.date_difference_info);
                valueView = (TextView) rootView.findViewById(R.id.date_difference_value);
                menuButton = (AppCompatImageView) rootView.findViewById(R.id.card_menu);

            } catch (Exception e) {
                errorLogger.sendErrorReport(errorTag, stageTag, e);
            }
        }
    }

    /**
     * Stage strings 1 to 5 record which step threw. The click handlers run later, outside this
     * try.
     */
    private void fillItemView(final DateDifferenceViewHolder holder, final int position) {

        String methodTag = "";
        String errorTag = logTag + stringResolver.getString(46);
        String stageTag = "1";
        try {
            final DateDifference item = items.get(position);

            String title = "";

            // Only a single entry with number 0 becomes the "no data" row. With two entries, an
            // entry whose number is 0 is still drawn as a normal card.
            if ((getItemCount() == 1) && (item.getNumber() == 0)) {
                stageTag = "2";
                holder.titleView.setText(noDataText);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setGravity(Gravity.START);

                holder.infoView.setVisibility(View.GONE);
                holder.valueView.setVisibility(View.GONE);
                holder.menuButton.setVisibility(View.GONE);
            } else {
                stageTag = "3";

                // Type 1 selects the "from" title, and every other value uses the "to" title. For
                // example, type 2 formats differenceToTitle with the item's title.
                if (item.getType() == 1) {
                    title = String.format(differenceFromTitle, item.getTitle());
                } else {
                    title = String.format(differenceToTitle, item.getTitle());
                }
                stageTag = "4";
                holder.titleView.setText(title);
                holder.infoView.setText(item.getText());
                holder.valueView.setText(item.getDifference());
                // A holder that showed the placeholder gets its hidden views back.
                holder.infoView.setVisibility(View.VISIBLE);
                holder.valueView.setVisibility(View.VISIBLE);
                holder.menuButton.setVisibility(View.VISIBLE);

                stageTag = "5";
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // VISIBLE is sent before the popup is built. The matching INVISIBLE comes
                        // from the dismiss listener set below, so the two calls pair up around
                        // each popup.
                        popupStateListener.onPopupStateChanged(View.VISIBLE);
                        final PopupMenu popupMenu = new PopupMenu(rootView.getContext(), holder.menuButton);
                        popupMenu.inflate(R.menu.popup_menu_item);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The position was captured when this row was last bound.
                                // removeItem's range notification rebinds the rows that follow,
                                // which keeps the captured positions current.
                                actionListener.onMenuAction(item, position);
                                // Returning false reports the click as not consumed here.
                                // actionListener has already received it.
                                return false;
                            }
                        });
                        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                popupStateListener.onPopupStateChanged(View.INVISIBLE);
                            }
                        });
                        popupMenu.show();
                    }
                });
            }
        } catch (Exception e) {
            errorLogger.sendErrorReport(errorTag, stageTag, e);
        }
    }

    public void bindViewHolder(DateDifferenceViewHolder holder, int position) {
        fillItemView(holder, position);
    }

    public DateDifferenceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself. parent is used only to
        // resolve the layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_date_difference, parent, false);
        DateDifferenceViewHolder holder = new DateDifferenceViewHolder(v);

        return holder;
    }

    public void removeItem(DateDifference listItem) {
        String errorTag = logTag + stringResolver.getString(252);
        String stageTag = "";
        try {
            stageTag = "1";
            // indexOf compares with equals and returns the first equal entry. An absent entry
            // gives -1, remove throws, stage "1" is reported and no notification is sent.
            int currentIndex = items.indexOf(listItem);
            items.remove(currentIndex);

            stageTag = "2";
            notifyItemRemoved(currentIndex);
            stageTag = "3";
            // Rebinds every row from the removed index onward. For example, removing index 2 of
            // five entries leaves four, and rows from index 2 are rebound with their new
            // positions.
            notifyItemRangeChanged(currentIndex, getItemCount());
        } catch (Exception e) {
            errorLogger.sendErrorReport(errorTag, stageTag, e);
        }
    }

}
