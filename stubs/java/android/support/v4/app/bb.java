// Stand-in for the support library's ListFragment (android.support.v4.app.bb), as the project
// calls it: a Fragment whose view is a ListView with an empty text.
package android.support.v4.app;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class bb extends Fragment {
    private ListAdapter adapter;
    private ListView list;
    private TextView empty;
    private CharSequence emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        empty = new TextView(getActivity());
        empty.setGravity(Gravity.CENTER);
        empty.setText(emptyText);
        list = new ListView(getActivity());
        list.setId(android.R.id.list);
        list.setEmptyView(empty);
        list.setOnItemClickListener((parent, v, position, id) -> a((ListView) parent, v, position, id));
        list.setAdapter(adapter);
        root.addView(empty);
        root.addView(list);
        return root;
    }

    @Override
    public void onDestroyView() {
        list = null;
        empty = null;
        super.onDestroyView();
    }

    /** onListItemClick */
    public void a(ListView l, View v, int position, long id) {
    }

    /** getListView */
    public ListView a() {
        return list;
    }

    /** setListAdapter */
    public void a(ListAdapter listAdapter) {
        adapter = listAdapter;
        if (list != null) {
            list.setAdapter(listAdapter);
        }
    }

    /** setEmptyText */
    public void a(CharSequence text) {
        emptyText = text;
        if (empty != null) {
            empty.setText(text);
        }
    }
}
