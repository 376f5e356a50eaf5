/*
 * Keeps one user's favourites in memory, backed by FavoritesDAO rows keyed by that user's UUID,
 * and draws the show-all/favourites toggle bar used in dialogs. getInstance returns a shared
 * handler per user. loadFavoriteData must run before filtering or adding, since the list is only
 * filled there. addFavorite updates the in-memory list and saves through the DAO on each call. The
 * two set...Active methods switch the bar's highlight between its left and right halves.
 */
package cydania.g360.logic.datahandler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.favorites.MyFavorite;
import cydania.g360.db.MyDatabaseHelper;
import cydania.g360.db.daos.FavoritesDAO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class MyFavoritesDataHandler {
    private UUID r_oid;
    private List<MyFavorite> favorites;
    private FavoritesDAO favoritesDAO;

    private static MyFavoritesDataHandler instance;

    /**
     * The singleton keeps the first context and r_oid. A getInstance call with a different UUID
     * (another user) builds a new handler for that one.
     */
    private MyFavoritesDataHandler(Context ctx, UUID r_oid) {
        // The DAO is bound to the database at construction, so every method afterwards uses the
        // same connection.
        this.r_oid = r_oid;
        initDB(ctx);
    }

    public static MyFavoritesDataHandler getInstance(Context context, UUID u) {
        // A handler is rebuilt whenever the requested user differs from the cached one, which
        // drops the previous user's loaded list.
        if (instance == null || !instance.r_oid.equals(u)) {
            instance = new MyFavoritesDataHandler(context, u);
        }
        return instance;
    }

    private void initDB(Context ctx) {
        MyDatabaseHelper myDatabaseHelper = MyDatabaseHelper.getInstance(ctx);
        // Opened for writing because addFavorite saves through this DAO.
        myDatabaseHelper.openToWrite(ctx);
        favoritesDAO = new FavoritesDAO(myDatabaseHelper.getDB());
    }

    public void loadFavoriteData() {
        // Replaces the cached list with everything stored for r_oid. Until this runs, favorites is
        // null.
        favorites = favoritesDAO.getAllFavorites(r_oid);
    }

    /**
     * Returns a new list, so callers may change it without affecting the cache.
     */
    public List<MyFavorite> getFavoritesByType(int type) {
        List<MyFavorite> myFavorites;
        myFavorites = new ArrayList<>();
        for (MyFavorite favorite : favorites) {
            if (favorite.getType() == type) {
                myFavorites.add(favorite);
            }
        }
        return myFavorites;
    }

    /**
     * Matches on UUID equality and returns the first hit, or null.
     */
    private MyFavorite getMyFavorite(UUID id) {
        for (MyFavorite favorite : favorites) {
            if (favorite.getId().equals(id)) {
                return favorite;
            }
        }
        return null;
    }

    public void addFavorite(MyFavorite myFavorite) {
        MyFavorite tmp;
        // Known favourite: its stored count is copied onto the new object before add() is called,
        // then the old entry is removed and the new one reinserted.
        if ((tmp = getMyFavorite(myFavorite.getId())) != null) {
            myFavorite.setCount(tmp.getCount());
            myFavorite.add();
            favorites.remove(tmp);

            if (favorites.size() != 0) {
                int index = -1;

                // Inserts in front of the first entry whose count is lower than the new count.
                // Example: counts [5,1] remain after removal, and the count after add() is 4, so
                // the first lower entry is 1 at index 1, giving [5,4,1]. With no lower entry it
                // goes to the end.
                for (MyFavorite select : favorites) {
                    if (select.getCount() < myFavorite.getCount()) {
                        index = favorites.indexOf(select);
                        break;
                    }
                }
                if (index != -1) {
                    favorites.add(index, myFavorite);
                } else {
                    favorites.add(myFavorite);
                }
            } else {
                favorites.add(myFavorite);
            }

        } else {
            // A first-time favourite starts at count 1 and is appended last.
            myFavorite.setCount(1);
            favorites.add(myFavorite);
        }
        // Saved in both cases, with the count set above.
        favoritesDAO.save(myFavorite, r_oid);
    }


    /**
     * Adds nothing when the user has no favourites of this type. The bar is inflated without a
     * parent and appended to the given layout.
     */
    public void addFavoriteButtons(LinearLayout dialogViewLayout, Context context, final OnFavoriteMenuClickListener listener, int type) {
        if (getFavoritesByType(type).size() > 0) {
            LinearLayout favoriteButtons = (LinearLayout) ((LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_favorites, null);

            // Starts in the show-all state, matching setAllViewActive: right image hidden and
            // right panel coloured.
            favoriteButtons.findViewById(R.id.FavoritesImageRight).setVisibility(View.GONE);
            ((ImageView) favoriteButtons.findViewById(R.id.FavoritesImageLeft)).setImageResource(R.drawable.icon_down_grey);
            ((ImageView) favoriteButtons.findViewById(R.id.FavoritesImageRight)).setImageResource(R.drawable.icon_down_grey);
            ((TextView) favoriteButtons.findViewById(R.id.FavoritesTextLeft)).setText(ActMoment.getCustomString(context, R.string.SHWOALL));
            ((TextView) favoriteButtons.findViewById(R.id.FavoritesTextRight)).setText(ActMoment.getCustomString(context, R.string.FAVORITE));

            favoriteButtons.findViewById(R.id.LLFavoritesRight).setBackgroundResource(R.color.mainButtonColor);

            favoriteButtons.findViewById(R.id.LLFavoritesLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShowAllClicked();
                }
            });

            favoriteButtons.findViewById(R.id.LLFavoritesRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onShowFavoriteClicked();
                }
            });

            dialogViewLayout.addView(favoriteButtons);
        }
    }

    /**
     * Requires the dialog's view to contain the bar added by addFavoriteButtons. Show-all state:
     * the left panel is white with its image visible, and the right panel is coloured with its
     * image hidden.
     */
    public void setAllViewActive(DialogFragment dialog) {
        dialog.getView().findViewById(R.id.LLFavoritesRight).setBackgroundResource(R.color.mainButtonColor);
        dialog.getView().findViewById(R.id.LLFavoritesLeft).setBackgroundResource(R.color.White);

        dialog.getView().findViewById(R.id.FavoritesImageRight).setVisibility(View.GONE);
        dialog.getView().findViewById(R.id.FavoritesImageLeft).setVisibility(View.VISIBLE);
    }

    /**
     * The mirror of setAllViewActive. The right panel turns white and shows its image, while the
     * left is coloured and its image hidden.
     */
    public void setFavoriteViewActive(DialogFragment dialog) {
        dialog.getView().findViewById(R.id.LLFavoritesRight).setBackgroundResource(R.color.White);
        dialog.getView().findViewById(R.id.FavoritesImageRight).setVisibility(View.VISIBLE);
        dialog.getView().findViewById(R.id.FavoritesImageLeft).setVisibility(View.GONE);
        dialog.getView().findViewById(R.id.LLFavoritesLeft).setBackgroundResource(R.color.mainButtonColor);
    }

    /**
     * Callbacks for the bar. The left panel calls onShowAllClicked and the right panel calls
     * onShowFavoriteClicked.
     */
    public interface OnFavoriteMenuClickListener {
        void onShowAllClicked();

        void onShowFavoriteClicked();
    }

}
