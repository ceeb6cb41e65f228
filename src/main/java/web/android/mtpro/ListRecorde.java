/*
 * Shows the strings from the launching intent's byteArr extra as a single-choice list and returns
 * the tapped string to the caller. The choice comes back under key B with RESULT_OK, and the
 * activity closes at once, so the caller must start it for a result to receive it.
 */
package web.android.mtpro;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListRecorde extends ListActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.listrecorde);
		getListView().setEmptyView(this.findViewById(R.id.empty1));
		setAdapter();

	}

	private void setAdapter() {

		// getExtras returns null when the intent carries no extras, so the caller must always pass
		// byteArr.
		Bundle extras = this.getIntent().getExtras();
		String[] arr = extras.getStringArray("byteArr");
		ListAdapter adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, arr);
		setListAdapter(adapter);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		// 取回您點選的資料
		Object o = this.getListAdapter().getItem(position);
		String keyword = o.toString();		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		bundle.putString("B", keyword);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
}
