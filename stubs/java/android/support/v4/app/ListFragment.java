// Stand-in for the support library's ListFragment, as the project calls it: a Fragment whose view is a ListView with an empty text.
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

public class ListFragment extends Fragment {
    private ListAdapter adapter;
    private ListView list;
    private TextView empty;
    private CharSequence emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No progress view hides the list until an adapter arrives, unlike the support library.
        FrameLayout root = new FrameLayout(getActivity());
        empty = new TextView(getActivity());
        empty.setGravity(Gravity.CENTER);
        empty.setText(emptyText);
        list = new ListView(getActivity());
        list.setId(android.R.id.list);
        list.setEmptyView(empty);
        list.setOnItemClickListener((parent, v, position, id) -> onListItemClick((ListView) parent, v, position, id));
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

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public ListView getListView() {
        return list;
    }

    public void setListAdapter(ListAdapter listAdapter) {
        adapter = listAdapter;
        if (list != null) {
            list.setAdapter(listAdapter);
        }
    }

    public void setEmptyText(CharSequence text) {
        emptyText = text;
        // Before the view exists the text waits for onCreateView, where the support library
        // throws.
        if (empty != null) {
            empty.setText(text);
        }
    }
}
