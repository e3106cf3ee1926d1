/*
 * Adapts a caller-owned List of ListEntry rows to a RecyclerView. Each card has a title, note,
 * subtitle, on/off switch, menu button and separator line. onCreateViewHolder inflates a card and
 * its holder finds those views once. onBindViewHolder passes through bindViewHolder to
 * fillItemView, which shows either the lone "no data" placeholder or the entry's texts, switch
 * state and colour. Menu choices and switch clicks both go to actionListener with the bound
 * position, and removeItem edits the shared list and notifies the view. Errors are reported
 * through AppHelper with a stage string rather than thrown.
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
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.model.ListEntry;
import ru.NorneNia.mention.model.MenuListener;

/**
 * A card's background colour and its switch both follow the entry's selected flag, which is
 * reapplied on every bind.
 */
public class MentionAdapter extends RecyclerView.Adapter {

    /**
     * Set by each holder's constructor, so it is the item view created last. fillItemView reads
     * its Context for theme colours and for popup menus.
     */
    private View rootView;

    private String logTag = "";
    private String noDataText = "";
    private List<ListEntry> items;
    private MenuListener actionListener;
    private AppHelper errorLogger;
    private SignedStringDecoder stringResolver;

    /**
     * The list is kept by reference, not copied. errorLogger must already carry a Context, because
     * the placeholder text is read from resources here.
     */
    public MentionAdapter(List<ListEntry> listItems, MenuListener actionListener, AppHelper errorLogger, SignedStringDecoder stringResolver) {
        this.items = listItems;
        this.actionListener = actionListener;
        this.errorLogger = errorLogger;
        this.stringResolver = stringResolver;
        this.logTag = stringResolver.getString(157);

        this.noDataText = this.errorLogger.getContext().getResources().getString(R.string.err_no_data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only MentionViewHolder instances.
        MentionViewHolder targetHolder = (MentionViewHolder) holder;
        bindViewHolder(targetHolder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches seven views of the card. If a cast fails, stage "2" is reported and the later fields
     * stay null, so binds of that holder fail inside fillItemView's try.
     */
    class MentionViewHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private TextView titleView;
        private TextView infoView;
        private TextView dateView;
        private Switch toggleSwitch;
        private AppCompatImageView menuButton;
        private View lineView;

        public MentionViewHolder(View itemView) {
            super(itemView);

            String methodTag = "";
            String errorTag = logTag + stringResolver.getString(117);
            String stageTag = "1";

            try {
                rootView = itemView;

                stageTag = "2";
                cardView = (CardView) rootView.findViewById(R.id.card_mention_view);
                titleView = (TextView) rootView.findViewById(R.id.mention_title);
                infoView = (TextView) rootView.findViewById(R.id.mention_info);
                dateView = (TextView) rootView.findViewById(R.id.mention_date);
                toggleSwitch = (Switch) rootView.findViewById(R.id.mention_switch);
                menuButton = (AppCompatImageView) rootView.findViewById(R.id.card_menu);
                lineView = rootView.findViewById(R.id.mention_line);

            } catch (Exception e) {
                errorLogger.sendErrorReport(errorTag, stageTag, e);
            }
        }
    }

    /**
     * Stage strings 1 to 7 identify the failing step. The two click handlers set here run later,
     * outside this try.
     */
    private void fillItemView(final MentionViewHolder holder, final int position) {

        String methodTag = "";
        String errorTag = logTag + stringResolver.getString(46);
        String stageTag = "1";
        try {
            final ListEntry item = items.get(position);

            // Placeholder mode requires exactly one entry, and its number must be 0. In that mode
            // every view except the title is hidden.
            if ((getItemCount() == 1) && (item.getNumber() == 0)) {
                stageTag = "2";
                holder.titleView.setText(noDataText);
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setGravity(Gravity.START);

                holder.infoView.setVisibility(View.GONE);
                holder.dateView.setVisibility(View.GONE);
                holder.toggleSwitch.setVisibility(View.GONE);
                holder.menuButton.setVisibility(View.GONE);
                holder.lineView.setVisibility(View.GONE);
            } else {
                stageTag = "3";
                // The note is shown in dateView and the subtitle in infoView.
                holder.titleView.setText(item.getTitle());
                holder.dateView.setText(item.getNote());
                holder.infoView.setText(item.getSubtitle());
                // A holder that showed the placeholder gets its hidden views back.
                holder.infoView.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.toggleSwitch.setVisibility(View.VISIBLE);
                holder.menuButton.setVisibility(View.VISIBLE);
                holder.lineView.setVisibility(View.VISIBLE);
                // The switch is set from the entry on every bind, so a recycled holder never keeps
                // the previous row's state.
                holder.toggleSwitch.setChecked(item.getSelected());

                TypedValue val;
                int color;
                // Unselected entries use the theme's color_disable and selected ones use color100.
                // val.data holds the colour after resolveAttribute follows references.
                if (item.getSelected() == false) {
                    stageTag = "4";
                    val = new TypedValue();
                    rootView.getContext().getTheme().resolveAttribute(R.attr.color_disable, val, true);
                } else {
                    stageTag = "5";
                    val = new TypedValue();
                    rootView.getContext().getTheme().resolveAttribute(R.attr.color100, val, true);
                }
                color = val.data;
                stageTag = "6";
                holder.cardView.setCardBackgroundColor(color);

                stageTag = "7";
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final PopupMenu popupMenu = new PopupMenu(rootView.getContext(), holder.menuButton);
                        popupMenu.inflate(R.menu.popup_menu_item);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Passes the position captured at bind time. removeItem rebinds
                                // the rows that follow, so their captured positions are refreshed.
                                actionListener.onMenuAction(item, position);
                                return false;
                            }
                        });
                        popupMenu.show();
                    }
                });

                // An OnClickListener fires only on user clicks and not on the setChecked call
                // above, so rebinding never reports a selection. The entry's selected flag is not
                // changed here. The next bind sets the switch from it again.
                holder.toggleSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionListener.onPositionSelected(position);
                    }
                });
            }
        } catch (Exception e) {
            errorLogger.sendErrorReport(errorTag, stageTag, e);
        }
    }

    public void bindViewHolder(MentionViewHolder holder, int position) {
        fillItemView(holder, position);
    }

    public MentionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_mention, parent, false);
        MentionViewHolder holder = new MentionViewHolder(v);

        return holder;
    }

    public void removeItem(ListEntry listItem) {
        String errorTag = logTag + stringResolver.getString(252);
        String stageTag = "";
        try {
            stageTag = "1";
            // indexOf uses equals and returns the first match. An absent entry gives -1, so remove
            // throws, stage "1" is reported and nothing is notified.
            int currentIndex = items.indexOf(listItem);
            items.remove(currentIndex);

            stageTag = "2";
            notifyItemRemoved(currentIndex);
            stageTag = "3";
            // Rebinds from the removed index to the end, so later rows' handlers capture their
            // shifted positions. Removing index 0 of three entries rebinds rows 0 and 1.
            notifyItemRangeChanged(currentIndex, getItemCount());
        } catch (Exception e) {
            errorLogger.sendErrorReport(errorTag, stageTag, e);
        }
    }

}
