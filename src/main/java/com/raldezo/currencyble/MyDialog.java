/*
 * Builds a dialog from a layout resource and attaches click listeners to views by id. The last
 * dialog built is kept in a static field so getView can look up its views without holding a
 * reference. Set up the builder first, then call build. Listeners are bound only after
 * setContentView, because findViewById finds nothing before the layout is inflated.
 */
package com.raldezo.currencyble;

import android.app.Dialog;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;

// A dialog made from a layout, with click listeners on some of its views.
public class MyDialog extends Dialog {

    // the dialog that was built last, for getView
    private static MyDialog sDialog;

    private MyDialog(Context context, int style) {
        super(context, style);
    }

    /**
     * Looks in the dialog from the most recent build, so it can answer only after build has run at
     * least once.
     */
    public static View getView(int viewId) {
        return sDialog.findViewById(viewId);
    }

    public static class Builder {
        private final Context mContext;
        private int mLayout;
        private int mStyle;
        /**
         * Keyed by view id, so registering the same id twice keeps only the last listener.
         */
        private final SparseArray<View.OnClickListener> mListeners = new SparseArray<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder view(int layoutId) {
            mLayout = layoutId;
            return this;
        }

        public Builder style(int styleId) {
            mStyle = styleId;
            return this;
        }

        public Builder addViewOnclick(int viewId, View.OnClickListener listener) {
            mListeners.put(viewId, listener);
            return this;
        }

        public MyDialog build() {
            MyDialog dialog = new MyDialog(mContext, mStyle);
            dialog.setContentView(mLayout);
            for (int i = 0; i < mListeners.size(); i++) {
                // Each id registered with addViewOnclick has to be in the layout, since
                // findViewById returns null for an id it cannot find.
                dialog.findViewById(mListeners.keyAt(i)).setOnClickListener(mListeners.valueAt(i));
            }
            sDialog = dialog;
            return dialog;
        }
    }
}
