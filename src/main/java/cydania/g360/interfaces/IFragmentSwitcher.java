/*
 * Declares fragment replacement into a container resource id, with and without a tag; both
 * overloads take back-stack and animation flags and return a boolean.
 */
package cydania.g360.interfaces;

import androidx.fragment.app.Fragment;

public interface IFragmentSwitcher {

    public boolean switchFragment(int resourceId,Fragment frag,String tag, boolean addToBackStack, boolean animation);

    public boolean switchFragment(int resourceId,Fragment frag, boolean addToBackStack, boolean animation);

}
