// Stand-in for the support library's activity base class, which MainActivity names by its
// obfuscated name android.support.v7.a.d; no served package holds that name. MainActivity calls
// only Activity's members.
package android.support.v7.a;

public class d extends android.app.Activity {
}
