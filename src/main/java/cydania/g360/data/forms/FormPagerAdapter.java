/*
 * Supplies the three pages of a pager for new, in-progress and finished forms. The fragments are
 * built by initNewForms, initEditForms and initFinishedForms and stored in a fixed array. getItem
 * only returns what is stored, so the init methods must run before the pager asks for pages. The
 * adapter keeps its own edit and finished lists, passes those same list objects to the fragments,
 * and later changes them in place. The event methods and reInit change these lists and then call
 * update() on whichever registered fragment exists.
 */
package cydania.g360.data.forms;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.gui.fragments.FormsEditFragment;
import cydania.g360.gui.fragments.FormsFinishedFragment;
import cydania.g360.gui.fragments.FormsNewFragment;
import cydania.g360.gui.fragments.FormsPagerFragment;

import java.util.ArrayList;
import java.util.List;

public class FormPagerAdapter extends FragmentPagerAdapter
{

    /**
     * These positions are also the indexes into pages.
     */
    public static final int POS_NEW = 0, POS_EDIT = 1, POS_FINISHED = 2;
    private static final int NUM_ITEMS = 3;
    /**
     * Sized to NUM_ITEMS in the constructor; each slot is null until its init method runs.
     */
    private FormsPagerFragment[] pages;
    private FormsPagerFragment.FormsListener listener;
    /**
     * Null until the matching init method runs; after that they are only cleared and refilled,
     * never replaced.
     */
    private List<FormInfo> editForms, finishedForms;

    public FormPagerAdapter(FragmentManager fm, FormsPagerFragment.FormsListener listener)
    {
        super(fm);
        this.listener = listener;
        pages = new FormsPagerFragment[NUM_ITEMS];
    }

    @Override
    public Fragment getItem(int position)
    {
        if (pages == null || pages.length < NUM_ITEMS)
        {
            return null;
        }

        Fragment fragment;
        switch (position)
        {
            case POS_NEW:
                fragment = pages[0];
                break;
            case POS_EDIT:
                fragment = pages[1];
                break;
            case POS_FINISHED:
                fragment = pages[2];
                break;
            default:
                fragment = null;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount()
    {
        return NUM_ITEMS;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // The cast and getTitle call need the page at this position to be initialized already.
        return ((FormsPagerFragment) getItem(position)).getTitle();
    }

    /**
     * Returns the registered fragment for a class
     *
     * @param clazz the class of the fragment
     * @return the fragment or <code>null</code>
     */
    public FormsPagerFragment getRegisteredFragment(Class<?> clazz)
    {
        FormsPagerFragment formsPagerFragment = null;
        // Matching compares exact classes, so a subclass or any other class yields null.
        if (pages != null && pages.length == NUM_ITEMS)
        {
            if (clazz == FormsNewFragment.class)
            {
                formsPagerFragment = pages[0];
            }
            else if (clazz == FormsEditFragment.class)
            {
                formsPagerFragment = pages[1];
            }
            else if (clazz == FormsFinishedFragment.class)
            {
                formsPagerFragment = pages[2];
            }
        }
        return formsPagerFragment;
    }

    public void initNewForms(Context context, List<FormDescription> formDescriptions)
    {
        FormsNewFragment formsNewFragment = FormsNewFragment.newInstance(ActMoment.getCustomString(context, R.string.MENU_NEW), listener);
        formsNewFragment.setFormDescriptions(formDescriptions);
        pages[0] = formsNewFragment;
    }

    public void initEditForms(Context context, List<FormInfo> forms)
    {
        // Filters first so the fragment receives the already filled list.
        initEditForms(forms);
        FormsEditFragment formsEditFragment = FormsEditFragment.newInstance(ActMoment.getCustomString(context, R.string.Menu_Edit), listener);
        formsEditFragment.setFormInfos(this.editForms);
        pages[1] = formsEditFragment;
    }

    /**
     * Resets the list and keeps only instances in STATUS_EDIT; null or empty input leaves it
     * empty.
     */
    private void initEditForms(List<FormInfo> forms)
    {
        if (editForms == null)
        {
            editForms = new ArrayList<>();
        }
        else
        {
            editForms.clear();
        }

        if (forms != null && forms.size() > 0)
        {
            for (FormInfo formInfo : forms)
            {
                if (formInfo.getFormInstance().getStatus() == FormInstance.STATUS_EDIT)
                {
                    editForms.add(formInfo);
                }
            }
        }
    }

    public void initFinishedForms(Context context, List<FormInfo> forms)
    {
        initFinishedForms(forms);
        FormsFinishedFragment formsFinishedFragment = FormsFinishedFragment.newInstance(ActMoment.getCustomString(context, R.string.Menu_Fertig), listener);
        formsFinishedFragment.setFormInfos(finishedForms);
        pages[2] = formsFinishedFragment;
    }

    private void initFinishedForms(List<FormInfo> forms)
    {
        if (finishedForms == null)
        {
            finishedForms = new ArrayList<>();
        }
        else
        {
            finishedForms.clear();
        }

        if (forms != null && forms.size() > 0)
        {
            for (FormInfo formInfo : forms)
            {
                // && binds tighter than ||, so finished instances are kept, and so are edit
                // instances whose FormInfo allows finishing. For example, status 0 with
                // allowFormFinish() true lands in both editForms and finishedForms.
                if (formInfo.getFormInstance().getStatus() == FormInstance.STATUS_FINISHED
                        || formInfo.getFormInstance().getStatus() == FormInstance.STATUS_EDIT && formInfo.allowFormFinish())
                {
                    finishedForms.add(formInfo);
                }
            }
        }
    }

    /**
     * Needs initEditForms to have run so editForms is not null; contains() relies on FormInfo
     * equality to avoid duplicates.
     */
    public void onNewFormOpened(FormInfo info)
    {
        if (!editForms.contains(info))
        {
            editForms.add(info);
        }
        updateEditFormsFragment();
    }

    /**
     * Moves the info from the edit list to the finished list, then refreshes both pages. remove()
     * does nothing if the info was not in the edit list.
     */
    public void onEditFormFinished(FormInfo info)
    {
        editForms.remove(info);
        if (!finishedForms.contains(info))
        {
            finishedForms.add(info);
        }
        updateEditFormsFragment();
        updateFinishedFormsFragment();
    }

    /**
     * Only the edit list changes; an entry already in finishedForms stays there.
     */
    public void onEditFormDeleted(FormInfo info)
    {
        editForms.remove(info);
        updateEditFormsFragment();
    }

    /**
     * Refilters both lists from one full list without creating new fragments, so the pages must
     * already exist for the refresh to show.
     */
    public void reInit(List<FormInfo> forms)
    {
        initEditForms(forms);
        updateEditFormsFragment();
        initFinishedForms(forms);
        updateFinishedFormsFragment();
    }

    private void updateEditFormsFragment()
    {
        // The page may not be initialized yet; in that case there is nothing to refresh.
        FormsPagerFragment fragment = getRegisteredFragment(FormsEditFragment.class);
        if (fragment != null)
        {
            fragment.update();
        }
    }

    private void updateFinishedFormsFragment()
    {
        FormsPagerFragment fragment = getRegisteredFragment(FormsFinishedFragment.class);
        if (fragment != null)
        {
            fragment.update();
        }
    }
}
