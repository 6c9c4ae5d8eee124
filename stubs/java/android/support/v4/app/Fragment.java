// Stand-in for the support library's Fragment, with the member names the project calls and
// overrides; hands on to android.app.Fragment, whose lifecycle calls are passed to those names.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public class Fragment extends android.app.Fragment {
    /** onAttach */
    public void a(Activity activity) {
    }

    /** onCreate */
    public void a(Bundle savedInstanceState) {
    }

    /** onViewCreated */
    public void a(View view, Bundle savedInstanceState) {
    }

    /** onCreateOptionsMenu */
    public void a(Menu menu, MenuInflater inflater) {
    }

    /** onOptionsItemSelected */
    public boolean a(MenuItem item) {
        return false;
    }

    /** onContextItemSelected */
    public boolean b(MenuItem item) {
        return false;
    }

    /** onDetach */
    public void b() {
    }

    /** onSaveInstanceState */
    public void e(Bundle outState) {
    }

    /** onResume */
    public void q() {
    }

    /** onPause */
    public void r() {
    }

    /** setArguments */
    public void g(Bundle args) {
        setArguments(args);
    }

    /** getArguments */
    public final Bundle g() {
        return getArguments();
    }

    /** getActivity */
    public final Activity i() {
        return getActivity();
    }

    /** setHasOptionsMenu */
    public void d(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    /** setMenuVisibility */
    public void e(boolean menuVisible) {
        setMenuVisibility(menuVisible);
    }

    /** registerForContextMenu */
    public void a(View view) {
        registerForContextMenu(view);
    }

    /** startActivity */
    public void a(Intent intent) {
        startActivity(intent);
    }

    // As with the support library, a result asked for by a fragment reaches the host activity.
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        a(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        a(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        a(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return b(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        q();
    }

    @Override
    public void onPause() {
        super.onPause();
        r();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        e(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        b();
    }
}
