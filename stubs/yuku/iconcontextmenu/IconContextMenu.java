// Replacement (stubs/): the icon context menu library, which no registry serves.
package yuku.iconcontextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Small working replacement for the icon context menu library, which no registry serves: it shows
 * a menu resource's items, icon and title each, in a dialog and reports the chosen item.
 */
public class IconContextMenu {

    public interface IconContextItemSelectedListener {
        void onIconContextItemSelected(MenuItem aItem, Object aInfo);
    }

    private final Activity mActivity;
    private final ArrayList<MenuItem> mItems = new ArrayList<MenuItem>();
    private IconContextItemSelectedListener mListener;

    public IconContextMenu(Activity aActivity, int aMenuRes) {
        mActivity = aActivity;
        Menu menu = new PopupMenu(aActivity, aActivity.getWindow().getDecorView()).getMenu();
        aActivity.getMenuInflater().inflate(aMenuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            mItems.add(menu.getItem(i));
        }
    }

    public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener aListener) {
        mListener = aListener;
    }

    public void show() {
        ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(mActivity,
                android.R.layout.select_dialog_item, android.R.id.text1, mItems) {
            @Override
            public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
                TextView view = (TextView) super.getView(aPosition, aConvertView, aParent);
                MenuItem item = getItem(aPosition);
                view.setText(item.getTitle());
                view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
                view.setCompoundDrawablePadding(16);
                return view;
            }
        };
        new AlertDialog.Builder(mActivity).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface aDialog, int aWhich) {
                if (mListener != null) {
                    mListener.onIconContextItemSelected(mItems.get(aWhich), null);
                }
            }
        }).show();
    }
}
