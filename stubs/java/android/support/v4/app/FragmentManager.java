// Stand-in for the support library's FragmentManager, as the project calls it; hands on to
// android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager fm;

    public FragmentManager(android.app.FragmentManager fm) {
        this.fm = fm;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(fm.beginTransaction());
    }

    public Fragment findFragmentById(int id) {
        // A fragment outside this package's Fragment makes the cast throw.
        return (Fragment) fm.findFragmentById(id);
    }
}
