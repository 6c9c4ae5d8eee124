// Stand-in for the support library's FragmentManager, as the project calls it; hands on to
// android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager fm;

    FragmentManager(android.app.FragmentManager fm) {
        this.fm = fm;
    }

    /** beginTransaction */
    public FragmentTransaction a() {
        return new FragmentTransaction(fm.beginTransaction());
    }

    /** findFragmentById */
    public Fragment a(int id) {
        return (Fragment) fm.findFragmentById(id);
    }
}
