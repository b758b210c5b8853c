/*
 * Hosts the language list. initViews finds the RecyclerView, gives it a vertical linear layout,
 * dividers and a LanguageListAdapter, and registers itself as the adapter's change listener so
 * that a delete triggers reload. initViews must run before the other methods, since they call the
 * adapter. Configuration changes and dismiss requests are handed to the adapter's popup.
 */
package com.cylazo.hwr.settings.language;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cylazo.diopen.script.R;

import ui.list.DividerItemDecoration;
import ui.list.LanguageChangeListener;

public class SettingLanguageLayout extends FrameLayout implements LanguageChangeListener {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private LanguageListAdapter adapter;

    public SettingLanguageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLanguageListChanged() {
        adapter.reload();
    }

    public void onConfigurationChange(Configuration configuration) {
        adapter.dismissOptionPopup();
    }

    public boolean tryDismissPopup() {
        return adapter.tryDismissOptionPopup();
    }

    public void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.settings_language_recycler_view);
        // Stops a multi-touch gesture from being split across two rows.
        recyclerView.setMotionEventSplittingEnabled(false);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        adapter = new LanguageListAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Clears the parent's padding once the view is attached, when getParent is set.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((ViewGroup) getParent()).setPadding(0, 0, 0, 0);
    }
}
