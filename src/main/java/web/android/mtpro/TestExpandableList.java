/*
 * Shows saved translations from the config table as an expandable list, with one group per
 * distinct source text and language pair and that text's translations as its children.
 * load_history reads the table into index-aligned arrays, and fill_list copies them into
 * TreeViewAdapter nodes and attaches the list listeners. Tapping a child returns its text and its
 * group's text to the caller and closes the screen. A long press offers deletion, which runs on a
 * worker thread; the handler then empties the adapter, rereads the table and rebuilds the list.
 * export turns the same arrays into HTML and sends it to Evernote.
 */
package web.android.mtpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import web.android.TreeViewAdapter.TreeViewAdapter;

public class TestExpandableList extends Activity{
	 /**
	  * groups and groups_lang share one index per group, and child, child_lang and child_speak
	  * share [group][child] indices. load_history replaces all five together.
	  */
	 public String[] groups;
	 public String []groups_lang;
	 public String [][] child ;
	 public String [][] child_lang ;
	 public String [][] child_speak;
	 SQLiteDatabase db;
	 DB event;
	 List<TreeViewAdapter.TreeNode> treeNode;
	 TreeViewAdapter.TreeNode node;
	 TreeViewAdapter  adapter;
	 ExpandableListView expandableList;

	   private Button export;
	   private TextView long_clear_dialog;
	   private String delete_word;
	   private String delete_lang;
	   private final static String TAG="TEST";
	   /**
	    * Group and child positions chosen in the context menu, read later by the child-delete
	    * thread and its UI-thread step.
	    */
	   int groupPos;
	   int childPos;
	   // 0: a group is selected for deletion, 1: a child is selected
	   private int delete_type;
	   ExpandableListView.OnChildClickListener stvClickEvent = new ExpandableListView.OnChildClickListener() {
		
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				return false;
		
			}
	};
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.expand_1);
	        // Runs before load_history because an empty table makes load_history hide the export
	        // button, so the field must already hold the view.
	        export_button();
	        adapter=new TreeViewAdapter(this,18);
	        expandableList = (ExpandableListView) this.findViewById(R.id.ExpandableListView01);
	        // Looked up before load_history for the same reason: the empty-table branch hides this
	        // view.
	        long_clear_dialog=(TextView)this.findViewById(R.id.click_clear);
	        // When load_history finds no rows, fill_list adds no nodes, so this empty view is what
	        // the user sees.
	        expandableList.setEmptyView(findViewById(R.id.empty_1));
	         // A read failure is only logged. fill_list still runs on whatever the arrays hold.
	         try
	         {
	        	 load_history();
	         }catch(Exception e)
	         {
	        	 Log.e(TAG, "dberror1"+ e.getMessage());
	         }
	        fill_list();
	    }
	
	 
	 /**
	  * Finds the export button and makes a click run export directly.
	  */
	 private void export_button()
	 {
		export=(Button)findViewById(R.id.Export);
		 export.setOnClickListener(new View.OnClickListener(){
			 	@Override
				public void onClick(View v) {
					export();
					
				}});        
	 }

	 /**
	  * Builds a Chinese or English upgrade message chosen by the pro_ex string resource. "2"
	  * selects simplified text, "3" traditional, and any other value English. The message is
	  * rendered through Html.fromHtml.
	  */
	 private void upgrade_dialog()
    {
    AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
    MyAlertDialog.setIcon(R.drawable.google_paly);
    MyAlertDialog.setTitle("PRO_VERSION");
    String pro_ex;
    if(getResources().getString(R.string.pro_ex).equals("2"))
    {
       pro_ex= "<h1>专业版本</h1><br>专业版本<br>.无广告<br>.输出全部查询文字到Evernote记事本<p><h3>免费版本</h3> <br>免费版本带有广告版及限制部份功能的免费应用<p><h3>注意</h3> <br>线上付费机制，由google play全权处理.开发人员不会获取任何有关于你信用卡的资料。";
    }
       else if(getResources().getString(R.string.pro_ex).equals("3"))
       {
           pro_ex = "<h1>專業版本</h1><br>專業版本<br>.無廣告<br>.輸出全部查詢文字到Evernote記事本<p><h3>免費版本</h3> <br>免費版本帶有廣告版及限制部份功能的免費應用<p><h3>注意</h3> <br>線上付費機制，由google play全權處理.開發人員不會獲取任何有關於你信用卡的資料。";
       }
       else
       {
           pro_ex = "<h1>PRO version</h1><br>the pro version<br>.NO Ads<br>.Export all translate informations to Evernote<p><h3>free version</h3> <br>the free version is a free , ad-supported version with  limited functionality.<p>purchases charge is handled by google play.developer doesn't participate in the credit card charging nor has access to any credit card information."; 
       }
        MyAlertDialog.setMessage( Html.fromHtml(pro_ex));
    
       // TRY performs the same export as the export button.
       MyAlertDialog.setNeutralButton("TRY",    
      new DialogInterface.OnClickListener() { 
   
      public void onClick(DialogInterface dialog, int which) {
    	  export();
      }});
     
       // PRO opens this app's store page in whatever app handles the view intent.
       MyAlertDialog.setPositiveButton("PRO",new DialogInterface.OnClickListener(){
     
      public void onClick(DialogInterface dialog,int which){
    	  Intent i = new Intent(Intent.ACTION_VIEW,
    		       Uri.parse("https://play.google.com/store/apps/details?id=web.android.mtpro")); 
    		 startActivity(i);
      }
     });
      MyAlertDialog.show();  
     }

 public void export()
	 
	 {
		 // Rereads the table first, so the export reflects deletions made since the list was
		 // built.
		 load_history();
		 StringBuffer sb = new StringBuffer();
		 // Each group becomes a numbered line, 1-based: index 0 prints "1. " with its text and a
		 // grey language tag. Its translations follow indented, each with its own language tag.
		 for(int c =0;c< groups.length;c++)
		 {
				sb.append((c+1)+". <font size='6' color='#00000000'>"+groups[c].toString() +"</font>");
				sb.append("<small><font size='1' color='#BEBEBE'>("+groups_lang[c].toString()+")</font></small><br><p>");
		  
		  for(int a =0;a< child[c].length;a++)
		  {
		    sb.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font size='5' color='#0000A0'>"+child[c][a].toString()+"</font>");
		    sb.append("<small><font  color='#BEBEBE'>("+child_lang[c][a].toString()+")</font></small><br><p>");
		   
		  }
		  	sb.append("<br></hr>");
                
		 }
        try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND); 
                // Html.fromHtml turns the markup into styled text. The intent is restricted to the
                // Evernote package, so startActivity throws when that package cannot take it.
                sendIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(sb.toString()));
                sendIntent.setType("text/plain");
                sendIntent.setPackage("com.evernote.world"); 
                startActivity(sendIntent);
        }  catch (Exception e) {
        	// Evernote is missing: open its store page instead
        	Toast.makeText(this, "please install evernot", Toast.LENGTH_SHORT).show();
			Uri uri = Uri.parse("market://details?id=com.evernote.world"); 
			Intent intent2 = new Intent();
			intent2.setAction(Intent.ACTION_VIEW);
			intent2.setData(uri);
			startActivity(intent2);
		}
	}
	 
	 private void load_history()
	{
			 // Closes the previous helper before making a new one, since this method runs again on
			 // every rebuild and every export.
			 if (event != null) event.close();
			 event = new DB(this);
			 db= event.getReadableDatabase();
		     // DISTINCT applies to the text and language pair, so the same text under two
		     // languages yields two groups. Newest rows come first.
		     String sql= "select DISTINCT(btran_text),btran_lang from config ORDER BY _ID DESC" ;
		     Cursor cursor = db.rawQuery(sql, null);
		     // All arrays are sized from the group count. With zero rows they are empty, so export
		     // and fill_list loop zero times.
		     groups = new String[cursor.getCount()];
		     groups_lang = new String[cursor.getCount()];
		     child = new String[cursor.getCount()][];
		     child_lang = new String[cursor.getCount()][];
		     child_speak = new String[cursor.getCount()][];
		     int row=0;
		     if(cursor.getCount()!=0)
		     {
		    	 while (cursor.moveToNext()) 
		    	 {
			        groups[row] = cursor.getString(0).toString();
			        groups_lang[row]= cursor.getString(1).toString();
			        // Children are matched by source text only, newest first. Each group's child
			        // arrays are sized from this second cursor's count.
			        String sql2="select atran_text,atran_lang,languague_text from config where btran_text=? ORDER BY _ID DESC";
			        int childRow= 0;
			          Cursor cursor2 =db.rawQuery(sql2, new String[]{groups[row]});
			        if(cursor2.getCount()!=0)
			        {
			        	child[row] = new String[cursor2.getCount()];
			        	child_lang[row] = new String[cursor2.getCount()];
			        	child_speak[row] = new String[cursor2.getCount()];
			        	while (cursor2.moveToNext()) 
			        	{
			        		child[row][childRow] = cursor2.getString(0);
			        		child_lang[row][childRow] = cursor2.getString(1);
			        		child_speak[row][childRow] = cursor2.getString(2);
			        		childRow++;
			        	}
			        }
			        // Each inner cursor is closed before moving on, so each group holds at most
			        // one extra cursor open.
			        cursor2.close();
			        row++;
		    	 }
		     
		      }else
		      {
		    	  // With no history, the clear hint and export button are hidden.
		    	  long_clear_dialog.setVisibility(View.INVISIBLE);
		    	  export.setVisibility(View.INVISIBLE);
		    	 
		      }
		     cursor.close();
	}

 
	private void fill_list()
	{
		 // Nodes are appended to the adapter's existing list, which is why the handler calls
		 // RemoveAll before rebuilding.
		 treeNode = adapter.GetTreeNode();

			for (int i = 0; i < groups.length; i++) {
			  node = new TreeViewAdapter.TreeNode();
			  node.parent = groups[i];
			  node.parent_lang = groups_lang[i];
			 for(int ii = 0;ii<child[i].length;ii++)
			     {
			    	 node.childs.add(child[i][ii]);
			    	 node.childs_lang.add(child_lang[i][ii]);
			    	 node.childs_speak.add(child_speak[i][ii]);
			     }
			treeNode.add(node);
			}
			adapter.UpdateTreeNode( treeNode );
			expandableList.setAdapter(adapter);
			// A child tap sends back "child" and "father" strings for the tapped row and finishes
			// the activity.
			expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
				@Override
				public boolean onChildClick(ExpandableListView arg0, View arg1,
						int parent, int children, long arg4) {
					   Intent intent = new Intent();    
					   Bundle bundle = new Bundle();  
					   bundle.putString("child", adapter.getChild(parent,children).toString());
					   bundle.putString("father", adapter.getGroup(parent).toString());
					   intent.putExtras(bundle);
					   setResult(RESULT_OK,intent);  
					   finish(); 
					return false;
				}});
			
			expandableList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					// Instead of adding menu items, a long press opens a confirmation dialog
					// naming the row to delete.
					AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(TestExpandableList.this);
					MyAlertDialog.setTitle(R.string.delete);
					ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
				      // The packed position encodes both the row kind and its indices. Child rows
				      // set groupPos and childPos for the delete step.
				      int type = ExpandableListView.getPackedPositionType(info.packedPosition);
				      if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				      groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				      childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
				      MyAlertDialog.setMessage(adapter.getChild(groupPos, childPos).toString());
				      // The dialog button reads delete_type and the delete fields later, so they must be
				      // set here before show.
				      delete_type=1;
				      delete_word=adapter.getChild(groupPos, childPos).toString().trim();
				      delete_lang=adapter.getChild_lang(groupPos, childPos).toString().trim();
				      } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				      // For a group, the deletion key is the group's text and language taken from
				      // the arrays.
				      int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				      MyAlertDialog.setMessage(groups[groupPos].toString());
				      delete_word=groups[groupPos].toString().trim();
				      delete_lang=groups_lang[groupPos].toString().trim();
				      delete_type=0;
				      }
				      MyAlertDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() { 
					         public void onClick(DialogInterface dialoginterface, int i) { 
					        	 // The write runs off the UI thread on this writable handle. The
					        	 // UI is updated afterwards by message or runOnUiThread.
					        	 db = event.getWritableDatabase();
					        	
					        	 if(delete_type==0)
					        	 {					        		 
					        		 Thread thread = new Thread(new Runnable()
									   {
										 @Override
										 public void run() 
										 {	
											  try
											  {
												  // Deletes every row with this source text and
												  // language, which removes the whole group. Message 0
												  // then triggers a full rebuild.
												  String  sql ="delete from config where btran_text=? and btran_lang=?";
												  db.execSQL(sql, new Object[]{delete_word, delete_lang});
											  }catch(Exception e){
												  e.printStackTrace();
											  }
											Message msg = new Message();
											msg.what=0;
											handler.sendMessage(msg);	  
										 }
									   });	
									   thread.start(); 
					        		 
					        	 }else if(delete_type==1)
					        	 {
					        		 Thread thread = new Thread(new Runnable()
									   {
										 @Override
										 public void run() 
										 {	
									
											  try{
												  // Deletes only the translation rows that match the
												  // text, language and parent source text.
												  String sql="delete from config where atran_text=? and atran_lang=? and btran_text=?";
												  db.execSQL(sql, new Object[]{delete_word, delete_lang, groups[groupPos]});
											  }catch(Exception e){
												  e.printStackTrace();
											  }
											// Drops the row from the adapter directly, on the UI thread that
											// the list reads it on, so a non-empty group updates without
											// rereading the table.
											runOnUiThread(new Runnable() { public void run() {
											adapter.remove_child(groupPos,childPos);
											
											int remaining=adapter.getChildrenCount(groupPos);
											Message msg = new Message();
											msg.what=1;
											// rebuild the whole list once the group is empty
											if(remaining==0)
												handler.sendMessage(msg);	
											else
												adapter.call(msg);
											}});
										 }
									   });
									   thread.start(); 
					        	 }}});      
					       // Cancel only closes the dialog, and the delete fields stay as they
					       // were.
					       MyAlertDialog.setNegativeButton(R.string.cancel, 
							       new DialogInterface.OnClickListener() { 
							         public void onClick(DialogInterface dialoginterface, int i) {
							        	 
							         }
								       }); 
				MyAlertDialog.show();
				}});
	}		
	  	/**
	  	 * fill_list appends nodes to the list taken from GetTreeNode, so the adapter is
	  	 * emptied before the table is reread.
	  	 */
	  	Handler handler = new Handler()
	 	{
	 		@Override
	 		public void handleMessage(Message msg) {
		 		// The handler is created while the activity is built on the main thread, so this
		 		// runs on the UI thread. Messages with what 0 and 1 are treated alike.
		 		adapter.RemoveAll();
		        try{
					 load_history();
				 }catch(Exception e){
					 Log.e(TAG, "dberror1"+ e.getMessage());
				 }
				 fill_list();
				super.handleMessage(msg);
			}
	 	};

@Override
	protected void onPause()
	{
		// Closes the database helper, stops playback and deletes the adapter's current file. All
		// three share one try block, so a failure skips the steps after it.
		try{
			event.close();
			adapter.stop_media();
			adapter.delFile(adapter.get_currentFilePath()); 
		}catch(Exception e){
			e.printStackTrace();
		}	super.onPause();
	}	
}
