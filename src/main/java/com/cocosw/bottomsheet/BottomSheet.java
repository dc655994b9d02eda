/*
 * Bottom-anchored dialog whose Builder collects the title, the rows, the grid flag and the
 * listeners. The dialog keeps that Builder and reads it in onCreate and in its adapter, so rows
 * added to builder.menu after showing appear once invalidate() is called. Rows sit in a GridView
 * with one column for a list, or a resource-defined column count for the grid, and a row tap
 * reports the row's id without dismissing. A collapsible section below the rows reports its
 * toggles and passes typed text to an OnDirectConnectListener. Its disconnect button reports
 * through the row listener with id 1000.
 */
package com.cocosw.bottomsheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog sliding from the bottom: a title, rows of items (a list, or a grid of hints) and a
 * section to connect to a typed address. Tapping a row reports its id and leaves the sheet open.
 */
public class BottomSheet extends Dialog {
    /**
     * Holds the Builder reference itself, so the menu list and listeners are read from it at each
     * use.
     */
    private final Builder builder;
    private final BaseAdapter adapter = new SheetAdapter();
    /**
     * Views of the typed-address section; they stay null until onCreate runs, which updateDirectIP
     * checks.
     */
    private View directLayout;
    private ImageView directDongle;
    private EditText directText;
    private Button directConnect;
    private View directDisconnect;
    private ImageView enterArrow;
    /**
     * Starts false, so until the first toggle the section's visibility is whatever the layout
     * sets.
     */
    private boolean directExpanded;

    BottomSheet(Context context, Builder builder) {
        super(context);
        this.builder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires the window feature to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bottom_sheet_dialog);
        setCanceledOnTouchOutside(true);
        // Bottom gravity plus a full-width, content-high window keeps the sheet pinned to the
        // bottom edge.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ((TextView) findViewById(R.id.bottom_sheet_title)).setText(builder.title);
        GridView grid = findViewById(R.id.bottom_sheet_gridview);
        // One column makes the GridView act as a list; grid mode takes its column count from the
        // bs_grid_colum integer resource.
        grid.setNumColumns(builder.grid ? getContext().getResources().getInteger(R.integer.bs_grid_colum) : 1);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (builder.listener != null) {
                    // Reports the row's own id, not its position; the dialog stays open, so
                    // closing it is left to the listener.
                    builder.listener.onClick(BottomSheet.this, builder.menu.get(position).id);
                }
            }
        });

        directLayout = findViewById(R.id.directLayout);
        directDongle = findViewById(R.id.directDongle);
        directText = findViewById(R.id.directText);
        directConnect = findViewById(R.id.directConnect);
        directDisconnect = findViewById(R.id.directDisconnect);
        enterArrow = findViewById(R.id.enterArrow);
        findViewById(R.id.enterDirect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the state: open shows the section and turns the arrow 90 degrees,
                // closed hides it as GONE so it takes no space and resets the arrow; the new state
                // is then reported.
                directExpanded = !directExpanded;
                directLayout.setVisibility(directExpanded ? View.VISIBLE : View.GONE);
                enterArrow.setRotation(directExpanded ? 90 : 0);
                if (builder.directConnectListener != null) {
                    builder.directConnectListener.onDirectToggle(directExpanded);
                }
            }
        });
        directConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.directConnectListener != null) {
                    // Sends the typed text as it is; no trimming or checking happens here.
                    builder.directConnectListener.onConnectClick(directText.getText().toString());
                }
            }
        });
        directDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.listener != null) {
                    // Disconnect goes through the row listener with the fixed id 1000, so a row
                    // given id 1000 can't be told apart from it.
                    builder.listener.onClick(BottomSheet.this, 1000);
                }
            }
        });
    }

    /**
     * Shows the state of the typed-address device: its icon, its address, and connect or
     * disconnect as fits; neither while it is changing state.
     */
    public void updateDirectIP(Drawable icon, CharSequence name, boolean connected, boolean transitioning) {
        // The views are looked up in onCreate, which runs on first show, so calls made before that
        // are dropped.
        if (directDongle == null) {
            return;
        }
        directDongle.setImageDrawable(icon);
        directText.setText(name);
        // Example: connected false and transitioning true leaves the text disabled and connect
        // visible but disabled, with disconnect hidden; connected true hides connect, shows
        // disconnect and locks the text.
        directText.setEnabled(!connected && !transitioning);
        directConnect.setVisibility(connected ? View.GONE : View.VISIBLE);
        directConnect.setEnabled(!transitioning);
        directDisconnect.setVisibility(connected ? View.VISIBLE : View.GONE);
    }

    /** The rows shown; change them through the builder's sheet(...) and call invalidate(). */
    public List<Item> getMenu() {
        return builder.menu;
    }

    public void invalidate() {
        // Makes the grid query the adapter again, which reads builder.menu afresh.
        adapter.notifyDataSetChanged();
    }

    /**
     * onConnectClick receives the typed text; onDirectToggle receives the section's new open
     * state.
     */
    public interface OnDirectConnectListener {
        void onConnectClick(String ip);

        void onDirectToggle(boolean expanded);
    }

    /**
     * One row: its id is what the click listener receives, a null icon leaves a blank space, and
     * connected shows the close mark where the row layout has one.
     */
    public static class Item {
        final int id;
        final Drawable icon;
        final CharSequence text;
        final boolean connected;

        Item(int id, Drawable icon, CharSequence text, boolean connected) {
            this.id = id;
            this.icon = icon;
            this.text = text;
            this.connected = connected;
        }
    }

    /**
     * Adapter over builder.menu itself, so its count and rows follow that list on every call.
     */
    private class SheetAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return builder.menu.size();
        }

        @Override
        public Item getItem(int position) {
            return builder.menu.get(position);
        }

        @Override
        public long getItemId(int position) {
            return builder.menu.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, so every field below is set again for each
            // position.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(builder.grid ? R.layout.bs_grid_entry : R.layout.bs_list_entry, parent, false);
            }
            Item item = getItem(position);
            ImageView image = convertView.findViewById(R.id.bs_list_image);
            image.setImageDrawable(item.icon);
            // INVISIBLE rather than GONE keeps the icon's space so texts line up across rows.
            image.setVisibility(item.icon != null ? View.VISIBLE : View.INVISIBLE);
            ((TextView) convertView.findViewById(R.id.bs_list_title)).setText(item.text);
            View close = convertView.findViewById(R.id.bs_list_close);
            // The close mark may be absent from the inflated layout, hence the null check.
            if (close != null) {
                close.setVisibility(item.connected ? View.VISIBLE : View.GONE);
            }
            return convertView;
        }
    }

    /**
     * The built dialog keeps a reference to this Builder, so its menu and listeners stay live
     * after build().
     */
    public static class Builder {
        private final Context context;
        private final List<Item> menu = new ArrayList<Item>();
        private CharSequence title;
        private boolean grid;
        private DialogInterface.OnClickListener listener;
        private OnDirectConnectListener directConnectListener;
        private DialogInterface.OnDismissListener dismissListener;

        public Builder(Activity context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            // The text is resolved once, here, from the Activity's resources.
            title = context.getText(titleRes);
            return this;
        }

        /** Shows the items as a grid of hints instead of a list of rows. */
        public Builder grid() {
            grid = true;
            return this;
        }

        public boolean isGrid() {
            return grid;
        }

        public Builder sheet(int id, int iconRes, int textRes) {
            // Resolves icon and text from resources at once; the row starts unconnected.
            menu.add(new Item(id, ContextCompat.getDrawable(context, iconRes), context.getText(textRes), false));
            return this;
        }

        public Builder sheet(int id, CharSequence text) {
            menu.add(new Item(id, null, text, false));
            return this;
        }

        /** A row with its icon, its text and, when connected, the connected mark. */
        public Builder sheet(int id, Drawable icon, CharSequence text, boolean connected) {
            menu.add(new Item(id, icon, text, connected));
            return this;
        }

        public Builder listener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder directConnectListener(OnDirectConnectListener listener) {
            directConnectListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public BottomSheet build() {
            BottomSheet dialog = new BottomSheet(context, this);
            // A null dismiss listener is passed on as is, leaving none set.
            dialog.setOnDismissListener(dismissListener);
            return dialog;
        }

        public BottomSheet show() {
            BottomSheet dialog = build();
            // Showing triggers onCreate, so the sheet's views exist once this returns.
            dialog.show();
            return dialog;
        }
    }
}
