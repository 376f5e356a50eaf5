/*
 * Supplies rows for a list of task slot articles with the article_item layout, using the
 * view-holder pattern. A new row is inflated once, and its text, edit and image views are looked
 * up and kept in a ViewHolder stored as the row's tag. A recycled row gets its holder back from
 * that tag instead of searching its view tree again.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.task.TaskSlotArticle;

import java.util.List;

public class TaskSlotArticleListAdapter extends ArrayAdapter<TaskSlotArticle> {

	/**
	 * Caches one inflated row's child views so that rebinding a recycled row skips the
	 * findViewById lookups; there is one instance per inflated row.
	 */
	static class ViewHolder {
		TextView pos;
		TextView name;
		TextView description;
		TextView number;
		TextView unit;
		EditText edit1;
		EditText edit2;
		ImageView editImage1;
		ImageView editImage2;
		ImageView image;
	}

	private TaskSlotArticle actItem;
	private boolean actChosenEditDel;

	public TaskSlotArticleListAdapter(Context context, int resource,
			List<TaskSlotArticle> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.article_item, parent, false);
			holder = new ViewHolder();
			holder.pos = (TextView) convertView
					.findViewById(R.id.ArticleTextPosition);
			holder.name = (TextView) convertView
					.findViewById(R.id.ArticleTextName);
			holder.description = (TextView) convertView
					.findViewById(R.id.ArticleTextDescription);
			holder.number = (TextView) convertView
					.findViewById(R.id.ArticleTextNumber);
			holder.unit = (TextView) convertView
					.findViewById(R.id.ArticleTextUnit);
			holder.edit1 = (EditText) convertView
					.findViewById(R.id.ArticleEditText1);
			holder.editImage1 = (ImageView) convertView
					.findViewById(R.id.ArticleEdit1Image);
			holder.edit2 = (EditText) convertView
					.findViewById(R.id.ArticleEditText2);
			holder.editImage2 = (ImageView) convertView
					.findViewById(R.id.ArticleEdit2Image);
			holder.image = (ImageView) convertView
					.findViewById(R.id.ArticleImage);

			convertView.setTag(holder);
		} else {
			// This relies on every convertView having come through the branch above, which set a
			// ViewHolder as its tag.
			holder = (ViewHolder) convertView.getTag();
		}

		TaskSlotArticle item = getItem(pos);

		return convertView;
	}

}
