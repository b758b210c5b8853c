/*
 * Backs the language settings list by building a sorted list of Candidate rows: a title row, one
 * row per LanguageItem from LanguageManager, and a second title row when any item is visible. Each
 * row gets one of three view types, and rows are bound to checkboxes, state icons and option
 * buttons. Checkbox clicks, binding and the option popup share the LanguageItem available flag as
 * a lock on the last checked visible language, while selectableCount holds how many visible
 * languages are checked. The option button opens a SettingLangaugeOptionPopupLayout whose
 * download, delete and dismiss callbacks return here to update the row's progress views, re-sort
 * items and refresh the list.
 */
package com.cylazo.hwr.settings.language;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.language2.LanguageItem;
import app.language2.LanguageManager;
import com.cylazo.diopen.script.R;
import com.cylazo.utils.downloads.Item;
import com.cylazo.utils.downloads.LanguageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import ui.list.Candidate;
import ui.list.LanguageChangeListener;

public class LanguageListAdapter extends RecyclerView.Adapter {
    /**
     * Drawable state sets for the row's state icon, passed to setImageState; stateFor chooses
     * between them.
     */
    public static final int[] serverStateSet = new int[] { R.attr.state_server };
    public static final int[] deviceStateSet = new int[] { R.attr.state_device };
    public static final int[] updateStateSet = new int[] { R.attr.state_update };

    private LanguageChangeListener changeListener;

    private LanguageManager languageManager;
    private Context context;
    /**
     * Rows in display order. View tags and LanguageViewHolder.position are indexes into this list,
     * so a reorder must be followed by a list refresh before those indexes are used again.
     */
    private ArrayList<Candidate> items;
    /**
     * One popup is reused for every row, and its content view is replaced each time a menu opens.
     */
    private PopupWindow optionPopup;

    /**
     * Number of visible LanguageItems counted by the last loadItems. It decides whether the second
     * title row is added and is stored as the tag of row 0's title.
     */
    private int installedCount = 0;
    /**
     * How many visible languages are checked, recomputed by countSelectable after the list or a
     * checkbox changes. A value of 1 locks the remaining checked row.
     */
    public int selectableCount;

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public CategoryViewHolder(TextView v) {
            super(v);
            titleView = v;
        }
    }

    public static class LanguageViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout itemLayout;
        public CheckBox checkBox;
        public TextView nameView;
        public ImageView stateIcon;
        public Button optionButton;

        public RelativeLayout progressLayout;
        public TextView progressTitle;
        public ProgressBar progressBar;
        public Button cancelButton;
        public TextView progressSize;

        /**
         * Adapter position at the last bind. Listeners reach the holder through view tags and use
         * this to find the row's Candidate.
         */
        public int position = 0;
        /**
         * True for holders created for view type 0 (visible languages), and passed to the popup's
         * bind as includeInstall.
         */
        public boolean header = false;
        /**
         * Reused for each progress update, so the size text is built without a new builder.
         */
        public StringBuilder progressText = new StringBuilder();

        public LanguageViewHolder(View v) {
            super(v);
            itemLayout = (LinearLayout) v.findViewById(R.id.setting_selected_language_item_layout);
            checkBox = (CheckBox)v.findViewById(R.id.setting_selected_language_checkbox);
            nameView = (TextView)v.findViewById(R.id.setting_selected_language_textview);
            stateIcon = (ImageView)v.findViewById(R.id.setting_selected_language_recogmode);
            optionButton = (Button)v.findViewById(R.id.setting_selected_language_option_menu);

            progressLayout = (RelativeLayout)v.findViewById(R.id.setting_selected_language_progress_layout);
            progressTitle = (TextView) v.findViewById(R.id.setting_selected_language_progress_title);
            progressBar = (ProgressBar) v.findViewById(R.id.setting_selected_language_progressbar);
            cancelButton = (Button) v.findViewById(R.id.setting_selected_language_progress_cancel);
            progressSize = (TextView) v.findViewById(R.id.setting_selected_language_progress_size);
        }
    }

    /**
     * Returns the update state when the row's download item reports an update, and the device
     * state otherwise, including for rows with no item.
     */
    private int[] stateFor(Candidate item) {
        Item i = item.info.item;
        if (i == null) {
            return deviceStateSet;
        } else if (i.isUpdateAvailable()) {
            return updateStateSet;
        } else {
            return deviceStateSet;
        }
    }

    /**
     * The tag is the row position set at bind. After storing the new state with setFlagged,
     * selectableCount is recounted and then the lock is adjusted: checking a box frees the first
     * locked row, and unchecking down to one checked row locks the first visible checked row. Only
     * the first match changes, and notifyDataSetChanged rebinds rows so their enabled state
     * follows.
     */
    private View.OnClickListener checkListener = new View.OnClickListener() {
        public void onClick(View v) {
            int index = (int) v.getTag();
            CheckBox b = null;
            if (v instanceof CheckBox) { b = (CheckBox) v; }
            if (b != null) {
                items.get(index).setFlagged(b.isChecked());

                selectableCount = countSelectable();

                if (b.isChecked()) {
                    for (int i = 0; i < items.size(); i++) {Candidate item = items.get(i);
                        LanguageItem info = item.info;
                        if (info == null) continue;

                        // A row with available set is the locked last choice; once a second box is
                        // checked it can be released.
                        if (info.available) {
                            info.available = false;
                            notifyDataSetChanged();
                            break;
                        }
                    }
                } else {
                    // keep the only remaining checked language from being unchecked
                    if (selectableCount == 1) {
                        for (int i = 0; i < items.size(); i++) {Candidate item = items.get(i);
                            LanguageItem info = item.info;
                            if (info == null) continue;

                            if (info.visible && info.checked) {
                                info.available = true;
                                notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Attached to each row's cancel button. The progress views are hidden at once, then the row's
     * download is cancelled in the background, and rows with no download item are skipped.
     */
    private View.OnClickListener downloadListener = new View.OnClickListener() {
        public void onClick(final View view) {
            final LanguageViewHolder holder = (LanguageViewHolder) view.getTag();
            AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
                protected void onPreExecute() {
                    holder.progressLayout.setVisibility(View.GONE);
                }
                protected Integer doInBackground(Integer... params) {
                    int index = params[0];
                    Candidate candidate = items.get(index);
                    if (candidate.info.item == null) {
                        return null;
                    }

                    candidate.info.item.cancelDownload();

                    return null;
                }
            };
            // The position is read at click time, so it names the row this holder is bound to at
            // that moment.
            task.execute(holder.position);
        }
    };

    /**
     * Toggles the shared popup for the clicked row; a click while it is showing only dismisses it.
     */
    private View.OnClickListener optionMenuListener = new View.OnClickListener() {
        public void onClick(View v) {
            final LanguageViewHolder holder = (LanguageViewHolder) v.getTag();
            if (optionPopup.isShowing()) {
                optionPopup.dismiss();
            } else {
                // A fresh popup layout is inflated for each opening, and bind wires its buttons to
                // this row's Candidate.
                SettingLangaugeOptionPopupLayout popupLayout = (SettingLangaugeOptionPopupLayout) View.inflate(context, R.layout.settings_selected_language_option_popup_layout, null);
                // The row's Candidate is kept, as the holder may be rebound to another row
                // before the download ends.
                final Candidate candidate = items.get(holder.position);
                popupLayout.bind(candidate, new SettingLangaugeOptionPopupLayout.OptionPopupListener() {
                    @Override
                    public void onDownloadComplete(final LanguageInfo info) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted through the handler so the list and views change on its
                                // thread. The candidate is pinned and flagged before the sort and
                                // recount so both see it updated.
                                candidate.setPinned(true);
                                candidate.setFlagged(true);

                                Collections.sort(items);
                                selectableCount = countSelectable();
                                notifyDataSetChanged();

                                holder.progressLayout.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onDownloadFailed() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, context.getResources().getString(R.string.settings_toast_language_download_fail), Toast.LENGTH_SHORT).show();
                                holder.progressLayout.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onDownloadProgress(int current, int total) {
                        // The bar is updated on the calling thread, and only the text is posted.
                        // Example: 5,767,168 of 10,485,760 bytes gives "5.5" and "10.0", each
                        // followed by the megabyte label. Locale.US keeps '.' as the separator so
                        // parseDouble accepts the formatted text. A holder rebound to another row is
                        // left alone.
                        if (items.get(holder.position) != candidate) return;
                        holder.progressBar.setMax(total);
                        holder.progressBar.setProgress(current);

                        holder.progressText.setLength(0);
                        holder.progressText.append(Double.parseDouble(String.format(Locale.US, "%.1f",((float) current/(float)(1024*1024)))));
                        holder.progressText.append(context.getResources().getString(R.string.settings_language_download_status_megabyte));
                        holder.progressText.append(" / ");
                        holder.progressText.append(Double.parseDouble(String.format(Locale.US, "%.1f", ((float) total/(float)(1024*1024)))));
                        holder.progressText.append(context.getResources().getString(R.string.settings_language_download_status_megabyte));
                        final String progressText = holder.progressText.toString();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.progressSize.setText(progressText);
                            }
                        });
                    }

                    @Override
                    public void onDismissRequested() {
                        if (optionPopup != null) {
                            optionPopup.dismiss();
                        }
                    }

                    // Re-sorts after a delete, then notifies the change listener;
                    // SettingLanguageLayout answers by calling reload, which rebuilds items.
                    public void onDeleted() {
                        Collections.sort(items);
                        changeListener.onLanguageListChanged();
                    }

                    @Override
                    public void onDownloadStarted(String name) {
                        holder.progressLayout.setVisibility(View.VISIBLE);
                        holder.progressTitle.setText(name);
                    }
                }, holder.header);

                // Content and size are set before showing, so the popup wraps the newly bound
                // layout.
                optionPopup.setContentView(popupLayout);
                optionPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int offsetX, offsetY;
                // On the last row the popup is lifted by 80% of its measured height. For example,
                // a 200 px tall layout gives offsetY -160, so it overlaps the row instead of
                // reaching 200 px below it. Measuring with 0, 0 (unspecified) yields the layout's
                // wanted size.
                if (holder.position == items.size() - 1) {
                    popupLayout.measure(0, 0);
                    offsetY = (int)(-popupLayout.getMeasuredHeight() * 0.8);
                } else {
                    offsetY = 0;
                }

                float popupWidth = context.getResources().getDimension(R.dimen.popup_width);
                float lastButtonPaddingRight = context.getResources().getDimension(R.dimen.setting_langauge_option_popup_layout_button_padding_left);
                // Aligns the popup's right edge one padding width inside the button's right edge.
                // With a 48 px button, a 200 px popup and 16 px padding, offsetX is -168, so the
                // popup spans from 168 px left of the button to 16 px before the button's right
                // edge.
                offsetX = (int)(v.getWidth() - popupWidth - lastButtonPaddingRight);

                optionPopup.showAsDropDown(v, offsetX, offsetY);
                // consume outside touches on the option button so its own click toggles the popup
                optionPopup.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Rect r = new Rect();
                        holder.optionButton.getGlobalVisibleRect(r);
                        boolean isOutSide = (event.getAction() == MotionEvent.ACTION_OUTSIDE && r.contains((int) event.getRawX(), (int) event.getRawY()));

                        return isOutSide;
                    }
                });

                // The content view's parent exists only after showAsDropDown, so its padding is
                // cleared here, and update applies the change to the showing window.
                ViewGroup parent = ((ViewGroup) optionPopup.getContentView().getParent());
                parent.setPadding(0, 0, 0, 0);

                optionPopup.update();
            }
        }
    };

    /**
     * Bound to the looper of the thread that constructs the adapter; download callbacks post list
     * and view changes through it.
     */
    private Handler handler = new Handler();

    /**
     * loadItems must run before countSelectable, which iterates items. Outside touches are enabled
     * so they dismiss the popup and reach the touch interceptor as ACTION_OUTSIDE.
     */
    public LanguageListAdapter(Context context, LanguageChangeListener listener) {
        this.changeListener = listener;
        this.context = context;

        languageManager = LanguageManager.getInstance(context);
        items = loadItems();
        selectableCount = countSelectable();

        optionPopup = new PopupWindow(this.context);
        optionPopup.setOutsideTouchable(true);
    }

    /**
     * Rebuilds rows from the manager's display list and resets installedCount. The title rows
     * carry no LanguageItem, which is how getItemViewType tells them apart. For example, three
     * display items with two visible give five rows and installedCount 2.
     */
    public ArrayList<Candidate> loadItems() {
        ArrayList<LanguageItem> displayItems = languageManager.getDisplayList();

        ArrayList<Candidate> newItems = new ArrayList<Candidate>();
        newItems.add(new Candidate(0, context.getResources().getString(R.string.settings_language_menu_title_my_languages), null));

        installedCount = 0;

        for (LanguageItem item : displayItems) {
            newItems.add(new Candidate(1000, item.language.getName(), item));
            if (item.visible) { installedCount++; }
        }

        if (installedCount > 0) {
            newItems.add(new Candidate(500,context.getResources().getString(R.string.settings_language_menu_title_available_Languages), null));
        }
        Collections.sort(newItems);
        return newItems;
    }

    /**
     * Counts rows whose LanguageItem is both visible and checked, skipping title rows, and returns
     * 0 when no row qualifies.
     */
    protected int countSelectable() {
        int cnt = 0;

        for (Candidate item : items) {
            LanguageItem info = item.info;
            if (info == null) continue;

            if (info.visible && info.checked) {
                cnt++;
            }
        }

        return cnt;
    }

    /**
     * Replaces items, so positions stored in holders refer to the new list only after the refresh
     * rebinds them.
     */
    public void reload() {
        items = loadItems();
        selectableCount = countSelectable();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns 2 for title rows (no LanguageItem), 0 for visible languages and 1 for the rest;
     * onCreateViewHolder uses the same codes.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position).info == null) { return 2; }
        return items.get(position).info.visible ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        // Row 0 is cast to CategoryViewHolder, so the sorted list must keep a title row first.
        if (position == 0) {
            CategoryViewHolder c = (CategoryViewHolder) holder;
            c.titleView.setTag(installedCount);
        }

        switch (type) {
            // Non-visible languages get no checkbox or state icon, only the name and the option
            // and cancel buttons.
            case 1:
                LanguageViewHolder langViewHolder = (LanguageViewHolder) holder;

                langViewHolder.position = position;
                langViewHolder.nameView.setTag(position);
                langViewHolder.nameView.setText(items.get(position).text);

                langViewHolder.cancelButton.setTag(langViewHolder);
                langViewHolder.cancelButton.setOnClickListener(downloadListener);
                langViewHolder.optionButton.setTag(langViewHolder);
                langViewHolder.optionButton.setOnClickListener(optionMenuListener);

                langViewHolder.checkBox.setVisibility(View.GONE);
                langViewHolder.stateIcon.setVisibility(View.GONE);
                break;

            case 0:
                langViewHolder = (LanguageViewHolder) holder;

                langViewHolder.position = position;

                langViewHolder.checkBox.setTag(position);
                langViewHolder.checkBox.setVisibility(View.VISIBLE);
                langViewHolder.checkBox.setChecked(items.get(position).info.checked);
                langViewHolder.checkBox.setOnClickListener(checkListener);

                langViewHolder.nameView.setText(items.get(position).text);

                // With exactly one visible checked language, that row is locked by being marked
                // available and disabled, so it cannot be unchecked.
                if (selectableCount == 1 && items.get(position).info.visible && items.get(position).info.checked) {
                    items.get(position).info.available = true;
                    langViewHolder.checkBox.setEnabled(false);
                    langViewHolder.nameView.setEnabled(false);
                }

                // A locked row is released once more than one language is checked. An unlocked row
                // is forced enabled because a recycled holder may still carry another row's
                // disabled state.
                if (items.get(position).info.available) {
                    if (selectableCount > 1) {
                        items.get(position).info.available = false;
                        langViewHolder.checkBox.setEnabled(true);
                        langViewHolder.nameView.setEnabled(true);
                    }
                } else {
                    items.get(position).info.available = false;
                    langViewHolder.checkBox.setEnabled(true);
                    langViewHolder.nameView.setEnabled(true);
                }

                // false replaces the icon's drawable state instead of merging it with the current
                // one.
                langViewHolder.stateIcon.setImageState(stateFor(items.get(position)), false);
                langViewHolder.stateIcon.setVisibility(View.VISIBLE);

                langViewHolder.cancelButton.setTag(langViewHolder);
                langViewHolder.cancelButton.setOnClickListener(downloadListener);
                langViewHolder.optionButton.setTag(langViewHolder);
                langViewHolder.optionButton.setOnClickListener(optionMenuListener);
                break;

            case 2:
                CategoryViewHolder catViewHolder = (CategoryViewHolder) holder;
                catViewHolder.titleView.setText(items.get(position).text);
                break;
        }
    }

    /**
     * Creates holders for the view type codes from getItemViewType; an unrecognised type yields
     * null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 2:
                TextView c = (TextView) LayoutInflater.from(context).inflate(R.layout.setting_category_layout, parent, false);
                holder = new CategoryViewHolder(c);
                break;

            case 0:
            case 1:
                View v = LayoutInflater.from(context).inflate(R.layout.setting_language_item, parent, false);
                LanguageViewHolder lv = new LanguageViewHolder(v);
                if (viewType == 0) {
                    lv.header = true;
                }
                holder = lv;
                break;
        }
        return holder;
    }

    /**
     * Dismisses the popup only if it is showing; SettingLanguageLayout calls this on configuration
     * changes.
     */
    public void dismissOptionPopup() {
        if (optionPopup != null) {
            if (optionPopup.isShowing()) { optionPopup.dismiss(); }
        }
    }

    /**
     * Works like dismissOptionPopup but returns whether a popup was open, so a caller can tell
     * whether anything was closed.
     */
    public boolean tryDismissOptionPopup() {
        if (optionPopup != null) {
            if (optionPopup.isShowing()) {
                optionPopup.dismiss();
                return true;
            }
        }
        return false;
    }
}
