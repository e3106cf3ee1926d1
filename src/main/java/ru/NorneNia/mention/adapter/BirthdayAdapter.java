/*
 * Adapts a caller-owned List of Birthday entries to a RecyclerView. onCreateViewHolder inflates a
 * card, and its holder looks up the card's views once. onBindViewHolder passes each position
 * through bindViewHolder to fillItemView, which writes the texts, the theme colour and a menu
 * click handler. removeItem edits the shared list in place and then notifies the view so that
 * later rows are rebound. No step throws to the caller: failures go to AppHelper.sendErrorReport
 * with a tag and a stage string that says how far the step got.
 */
package ru.NorneNia.mention.adapter;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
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
import ru.NorneNia.mention.model.Birthday;
import ru.NorneNia.mention.model.MenuListener;

/**
 * Shows Birthday items as cards with a label, a summary and a background that depends on the flag.
 * Menu choices go to actionListener with the row position.
 */
public class BirthdayAdapter extends RecyclerView.Adapter {

    /**
     * Overwritten by every holder's constructor, so it holds whichever item view was created last.
     * Only its Context is read, for theme colours in fillItemView and as the popup menu's Context.
     */
    private View rootView;

    private String logTag = "";
    private String noDataText = "";
    private List<Birthday> items;
    private MenuListener actionListener;
    private AppHelper errorLogger;
    private SignedStringDecoder stringResolver;

    /**
     * Keeps the list by reference rather than a copy, so removeItem and the caller see the same
     * entries. stringResolver and errorLogger must be non-null, because both are used right here.
     */
    public BirthdayAdapter(List<Birthday> listItems, MenuListener actionListener, AppHelper errorLogger, SignedStringDecoder stringResolver) {
        this.items = listItems;
        this.actionListener = actionListener;
        this.errorLogger = errorLogger;
        this.stringResolver = stringResolver;
        // Resolved once. Each errorTag below is this prefix followed by a second resolved string
        // for the method or holder.
        this.logTag = stringResolver.getString(45);

        // errorLogger must already hold a Context when the adapter is constructed.
        this.noDataText = this.errorLogger.getContext().getResources().getString(R.string.err_no_data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only BirthdayViewHolder instances.
        BirthdayViewHolder targetHolder = (BirthdayViewHolder) holder;
        bindViewHolder(targetHolder, position);
    }

    @Override
    public int getItemCount() {
        // A placeholder entry counts too, so a list holding only the placeholder still yields one
        // row.
        return items.size();
    }

    /**
     * Looks up the card's views once, when the holder is created. If a cast fails, the error is
     * reported with stage "2" and the fields not yet assigned stay null, so later binds throw
     * inside fillItemView's own try.
     */
    class BirthdayViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private TextView dateView;
        private TextView infoView;
        private AppCompatImageView menuButton;

        public BirthdayViewHolder(View itemView) {
            super(itemView);

            String methodTag = "";
            String errorTag = logTag + stringResolver.getString(117);
            String stageTag = "1";

            try {
                rootView = itemView;

                stageTag = "2";
                cardView = (CardView) rootView.findViewById(R.id.card_birthday_view);
                dateView = (TextView) rootView.findViewById(R.id.card_birthday_date);
                infoView = (TextView) rootView.findViewById(R.id.card_birthday_info);
                menuButton = (AppCompatImageView) rootView.findViewById(R.id.card_menu);

            } catch (Exception e) {
                errorLogger.sendErrorReport(errorTag, stageTag, e);
            }
        }
    }

    /**
     * Stage strings 1 to 7 mark which step threw when the error is reported. The menu click
     * handler runs later, outside this try.
     */
    private void fillItemView(final BirthdayViewHolder holder, final int position) {

        String methodTag = "";
        String errorTag = logTag + stringResolver.getString(46);
        String stageTag = "1";
        try {
            final Birthday item = items.get(position);

            // Placeholder mode needs exactly one entry whose number is 0. In a list of two entries
            // where the first has number 0, both are drawn as normal cards.
            if ((getItemCount() == 1) && (item.getNumber() == 0)) {
                stageTag = "2";
                holder.dateView.setText(noDataText);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setGravity(Gravity.START);

                holder.infoView.setVisibility(View.GONE);
                holder.menuButton.setVisibility(View.GONE);
            } else {
                stageTag = "3";
                holder.dateView.setText(item.getLabel());
                holder.infoView.setText(item.getSummary());
                // A holder that showed the placeholder gets its hidden views back.
                holder.infoView.setVisibility(View.VISIBLE);
                holder.menuButton.setVisibility(View.VISIBLE);
                int color;
                TypedValue val;
                // Flagged entries use the theme's color100_selected and the others use color100.
                // With resolveRefs set to true, val.data is the resolved colour rather than a
                // reference.
                if (item.getFlagged()) {
                    stageTag = "4";
                    val = new TypedValue();
                    rootView.getContext().getTheme().resolveAttribute(R.attr.color100_selected, val, true);
                } else {
                    stageTag = "5";
                    val = new TypedValue();
                    rootView.getContext().getTheme().resolveAttribute(R.attr.color100, val, true);
                }
                color = val.data;
                stageTag = "6";
                holder.cardView.setCardBackgroundColor(color);

                stageTag = "7";
                // Each bind replaces the previous listener, so a recycled holder reports the
                // position captured in this bind.
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final PopupMenu popupMenu = new PopupMenu(rootView.getContext(), holder.menuButton);
                        popupMenu.inflate(R.menu.popup_menu_item);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                actionListener.onMenuAction(item, position);
                                // Returning false tells PopupMenu that the click was not consumed
                                // here. The choice has already been passed to actionListener.
                                return false;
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

    public void bindViewHolder(BirthdayViewHolder holder, int position) {
        fillItemView(holder, position);
    }

    public BirthdayViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself. parent only
        // supplies the layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_list_birthday, parent, false);
        BirthdayViewHolder holder = new BirthdayViewHolder(v);

        return holder;
    }

    public void removeItem(Birthday listItem) {
        String errorTag = logTag + stringResolver.getString(252);
        String stageTag = "";
        try {
            stageTag = "1";
            // Only the first equal birthday is removed. An absent one gives -1, so remove throws,
            // stage "1" is reported and nothing is notified.
            int currentIndex = items.indexOf(listItem);
            items.remove(currentIndex);

            stageTag = "2";
            notifyItemRemoved(currentIndex);
            stageTag = "3";
            // Rebinds the rows from the removed index on, so their click handlers capture their
            // new positions. Removing index 1 from four entries leaves three, and rows from index
            // 1 onward are rebound with a count of 3.
            notifyItemRangeChanged(currentIndex, getItemCount());
        } catch (Exception e) {
            errorLogger.sendErrorReport(errorTag, stageTag, e);
        }
    }

}
