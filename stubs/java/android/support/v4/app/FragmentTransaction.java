// Stand-in for the support library's FragmentTransaction, as the project calls it; hands on to
// android.app.FragmentTransaction.
package android.support.v4.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction tx;

    FragmentTransaction(android.app.FragmentTransaction tx) {
        this.tx = tx;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        tx.replace(containerViewId, fragment);
        return this;
    }

    public int commit() {
        return tx.commit();
    }
}
