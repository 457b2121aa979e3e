// Stand-in for androidx.databinding (databinding-runtime is not served here): the base class of a
// layout's generated binding.
package androidx.databinding;

/**
 * Empty, unlike the library class, which provides getRoot().
 */
public abstract class ViewDataBinding {
}
