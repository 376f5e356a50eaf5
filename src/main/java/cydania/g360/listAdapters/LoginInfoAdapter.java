/*
 * Binds LoginUserInfo entries to rows that show an account icon, a display name and the login, and
 * fills in a missing name from the stored resource or from the login.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cydania.g360.R;
import cydania.g360.data.login.LoginUserInfo;
import cydania.g360.data.resources.Resource;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.listAdapters.viewholders.LoginInfoViewHolder;

import java.util.List;

public class LoginInfoAdapter extends GenericEntityAdapter<LoginUserInfo, LoginInfoViewHolder> {


    public LoginInfoAdapter(Context context, List<LoginUserInfo> objects) {
        super(context, R.layout.resource, objects);
    }

    @Override
    protected void setLayoutForItem(int position, LoginUserInfo item, LoginInfoViewHolder holder) {

        holder.getIcon().setImageResource(R.drawable.ic_account_box_blue_24dp);

        // A name that is empty or the literal "no value" is replaced by the name of the resource
        // found by R_oid, or by the login when no resource is found. The result is written back
        // into the item, so later binds skip the database lookup.
        if (TextUtils.isEmpty(item.getName()) || item.getName().equals("no value")) {
            Resource r = DaoFactory.getInstance().createResourceDao().getById(item.getR_oid());
            if (r != null)
                item.setName(r.getName());
            else
                item.setName(item.getLogin());
        }

        holder.getName().setText(item.getName());
        holder.getLogin().setText(item.getLogin());
    }

    @Override
    protected LoginInfoViewHolder getViewHolder(View row) {

        row.setBackgroundResource(R.drawable.selector_white);

        return new LoginInfoViewHolder(row);
    }

}
