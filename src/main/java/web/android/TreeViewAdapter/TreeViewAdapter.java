/*
 * Feeds an ExpandableListView from a list of TreeNode records: each group shows a text and a
 * language label, and each child shows a text, a language label and a speech key, all kept in
 * three parallel lists. Child rows get a share button and a play button. The play button shows
 * only when the speech key is a language in a fixed table. Play goes from Language_speak either
 * straight to a replay of the cached audio URL or to SpeakTask, which asks the Speak client for an
 * audio URL and hands it to playAudio. playAudio prepares a MediaPlayer on a worker thread and
 * first downloads network audio to a temp file. The player, the current and temp paths, the
 * last-speak cache and the pending speak text and language are adapter fields shared by these
 * steps, and the Handler lets other threads trigger notifyDataSetChanged on the thread that built
 * the adapter.
 */
package web.android.TreeViewAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.memetix.mst.language.SpokenDialect;
import com.memetix.mst.speak.Speak;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import web.android.mtpro.R;

public class TreeViewAdapter extends BaseExpandableListAdapter {
	private LayoutInflater mGroupInflater;
	private LayoutInflater mChildInflater;
	private int myPaddingLeft = 0;
	private MediaPlayer mMediaPlayer;
	/**
	 * Set to false after each successful start; setDataSource downloads network audio only while
	 * this is false.
	 */
	private boolean bIsReleased = false;
	/**
	 * Source path or URL last given to playAudio; the same path with a live player resumes instead
	 * of building a new player.
	 */
	private String currentFilePath = "";
	/**
	 * Absolute path of the last downloaded temp file, deleted before a new synthesis and again
	 * once one returns.
	 */
	private String currentTempFilePath = "";
	/**
	 * Together with lastSpeakText and lastSpeakLanguage this forms a one-entry cache, written only
	 * by SpeakTask.
	 */
	private String lastSpeakUrl = null;
	private String lastSpeakText = null;
	private String lastSpeakLanguage = null;
	/**
	 * Set by Language_speak before the task starts and read later by doInBackground, so the task
	 * sees the values held when it runs.
	 */
	private String speak_text;
	private String speak_language;
	private static final String TAG = "TEST";
	Context parentContext;
	List<TreeNode> treeNodes = new ArrayList<TreeNode>();
	public TreeViewAdapter(Context view, int myPaddingLeft) {
		mChildInflater = (LayoutInflater) view.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		mGroupInflater = (LayoutInflater) view.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		parentContext = view;
		this.myPaddingLeft = myPaddingLeft;	
	}
	/**
	 * childs, childs_lang and childs_speak are parallel: index i of each describes the same child
	 * row. getChildrenCount counts childs only, so the other two must be at least as long, or
	 * binding a row throws.
	 */
	public static class TreeNode {
		public Object parent;
		public Object parent_lang;
		public List<Object> childs = new ArrayList<Object>();
		public List<Object> childs_lang = new ArrayList<Object>();
		public List<Object> childs_speak = new ArrayList<Object>();
	}
	public List<TreeNode> GetTreeNode() {
		return treeNodes;
	}
	/**
	 * Keeps the given list itself without copying it; nothing here notifies the view, so call() is
	 * needed afterwards.
	 */
	public void UpdateTreeNode(List<TreeNode> nodes) {
		treeNodes = nodes;
	}
	public void RemoveAll() {
		// Clears in place, so a list passed earlier to UpdateTreeNode is emptied as well.
		treeNodes.clear();
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return treeNodes.get(groupPosition).childs.get(childPosition);
	}
	public Object getChild_lang(int groupPosition, int childPosition) {
		return treeNodes.get(groupPosition).childs_lang.get(childPosition);
	}
	public Object getChild_speak(int groupPosition, int childPosition) {
		return treeNodes.get(groupPosition).childs_speak.get(childPosition);
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		return treeNodes.get(groupPosition).childs.size();
	}
	public static TextView getTextView(Context context) {
    	// Height is ItemHeight in pixels, because LayoutParams sizes are raw pixels.
    	AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ItemHeight);
    	TextView textView = new TextView(context);
    	textView.setLayoutParams(lp);
    	textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
    	return textView;
	}
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View view, ViewGroup parent) {
		ViewHolder holder;
		// The holder is built once per inflated row and stored in its tag; recycled rows reuse it,
		// so every value below must be set again on each bind.
		if (view == null) {
			holder = new ViewHolder();
			view = mChildInflater.inflate(R.layout.list1, null);
			holder.play = (ImageButton) view.findViewById(R.id.play);
			holder.show = (ImageButton) view.findViewById(R.id.show);
			holder.text = (TextView) view.findViewById(R.id.word);
			holder.language = (TextView) view.findViewById(R.id.language); 
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}

		// The text is trimmed for display only; listeners get the untrimmed text, and
		// Language_speak trims it itself.
		holder.text.setText(getChild(groupPosition, childPosition).toString().trim());
		holder.language.setText(getChild_lang(groupPosition, childPosition).toString()); 
		String speakKey = getChild_speak(groupPosition, childPosition).toString().trim();
		// A fresh listener on each bind keeps a recycled row from acting on the text of the row it
		// showed before.
		holder.play.setOnClickListener(new ItemButton_Click(
				getChild(groupPosition, childPosition).toString(), 
				speakKey, 1));
		holder.show.setOnClickListener(new ItemButton_Click(
				getChild(groupPosition, childPosition).toString(), childPosition, 2));
		// The lookup ignores case, so "french" and "FRENCH" both show the button, while an unknown
		// key such as "LATIN" hides it. INVISIBLE keeps the button's space so the rows stay
		// aligned.
		if(PlayButton(speakKey)){
			holder.play.setVisibility(View.VISIBLE);
		} else {
			holder.play.setVisibility(View.INVISIBLE);
		}
		return view;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		ViewHolder holder_fa;
		if (view == null) {
			holder_fa = new ViewHolder();
			// Group rows use list2 and fill only the text views; the holder's buttons stay null.
			view = mChildInflater.inflate(R.layout.list2, null);
			holder_fa.text = (TextView) view.findViewById(R.id.word);
			holder_fa.language = (TextView) view.findViewById(R.id.language); 
			view.setTag(holder_fa);
		}
		else {
			holder_fa = (ViewHolder) view.getTag();
		}
		holder_fa.text.setText(getGroup(groupPosition).toString());
		holder_fa.language.setText(getGroup_lang(groupPosition).toString()); 
		return view;
	}
	/**
	 * Only the keys matter here; for example "Spanish" finds SPANISH_SPAIN and returns true.
	 */
	public boolean PlayButton(String lang) {
		Map<String, String> map = new TreeMap<String, String>(
				String.CASE_INSENSITIVE_ORDER);
			map.put("CHINESE_SIMPLIFIED",
					"CHINESE_SIMPLIFIED_PEOPLES_REPUBLIC_OF_CHINA");
			map.put("CHINESE_TRADITIONAL", "CHINESE_TRADITIONAL_TAIWAN");
			map.put("DANISH", "DANISH_DENMARK");
			map.put("DUTCH", "DUTCH_NETHERLANDS");
			map.put("ENGLISH", "ENGLISH_UNITED_STATES");
			map.put("FINNISH", "FINNISH_FINLAND");
			map.put("FRENCH", "FRENCH_FRANCE");
			map.put("GERMAN", "GERMAN_GERMANY");
			map.put("ITALIAN", "ITALIAN_ITALY");
			map.put("JAPANESE", "JAPANESE_JAPAN");
			map.put("KOREAN", "KOREAN_KOREA");
			map.put("NORWEGIAN", "NORWEGIAN_NORWAY");
			map.put("POLISH", "POLISH_POLAND");
			map.put("PORTUGUESE", "PORTUGUESE_PORTUGAL");
			map.put("RUSSIAN", "RUSSIAN_RUSSIA");
			map.put("SPANISH", "SPANISH_SPAIN");
			map.put("SWEDISH", "SWEDISH_SWEDEN");
		if (map.get(lang) != null) {
			return true;
		}
		else {
			return false;
		}
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are the positions themselves, so child 0 of every group has id 0.
		return childPosition;
	}
	@Override
	public Object getGroup(int groupPosition) {
		return treeNodes.get(groupPosition).parent;
	}
	public Object getGroup_lang(int groupPosition) {
		return treeNodes.get(groupPosition).parent_lang;
	}
	public void remove_child(int groupPosition, int childPosition) {
			// remove(int) removes by index, and doing it on all three lists keeps them aligned;
			// later children shift down by one, and an index past the end throws.
			treeNodes.get(groupPosition).childs.remove(childPosition);
			treeNodes.get(groupPosition).childs_lang.remove(childPosition);
			treeNodes.get(groupPosition).childs_speak.remove(childPosition);
	}
	@Override
	public int getGroupCount() {
		return treeNodes.size(); 
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	public class ViewHolder {
		private ImageButton play;
		private ImageButton show;
		private ImageButton mark;
		private TextView text;
		private TextView language;
	}
	/**
	 * choice 1 speaks gettext with speak_language, and choice 2 shares gettext; each constructor
	 * sets only the fields its caller's choice reads.
	 */
	class ItemButton_Click implements View.OnClickListener {   
		private Context c;
		private int choice;
		private int position;
		private String gettext;
		private String speak_language;
		ItemButton_Click(int pos,int choice) { 	    
			position = pos;  
			this.choice = choice; 
		}
		ItemButton_Click(String gettext,int pos,int choice) {
			position = pos;
			this.choice = choice;
			this.gettext = gettext;
		}
		ItemButton_Click(String gettext, String speak_lang, int choice) {
			this.choice = choice;
			this.speak_language = speak_lang;
			this.gettext = gettext;

		}
		@Override
		public void onClick(View v) {
			switch (choice) {
			case 1:
				// Speech starts before the toast. The check reads STREAM_MUSIC, the stream
				// playAudio plays on; a volume of 5 shows low_vol, and 6 or more shows play_speak.
				Language_speak(gettext, speak_language);
				AudioManager audioManager = (AudioManager) parentContext
						.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 6) {
					Toast.makeText(parentContext, R.string.low_vol,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(parentContext, R.string.play_speak,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				Intent sendIntent = new Intent();
				// A plain-text ACTION_SEND carrying the child's untrimmed text, started with the
				// adapter's context.
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, gettext);
				sendIntent.setType("text/plain");
				parentContext.startActivity(sendIntent);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * The map turns a language name into a SpokenDialect constant name for valueOf, e.g. "french"
	 * becomes FRENCH_FRANCE. lang must be one of its keys, because the result of the lookup
	 * is dereferenced.
	 */
	public void Language_speak(String text, String lang) {
		speak_language = lang;
		speak_text = text;
		Map<String, String> map = new TreeMap<String, String>(
				String.CASE_INSENSITIVE_ORDER);
				map.put("CHINESE_SIMPLIFIED",
						"CHINESE_SIMPLIFIED_PEOPLES_REPUBLIC_OF_CHINA");
				map.put("CHINESE_TRADITIONAL", "CHINESE_TRADITIONAL_TAIWAN");
				map.put("DANISH", "DANISH_DENMARK");
				map.put("DUTCH", "DUTCH_NETHERLANDS");
				map.put("ENGLISH", "ENGLISH_UNITED_STATES");
				map.put("FINNISH", "FINNISH_FINLAND");
				map.put("FRENCH", "FRENCH_FRANCE");
				map.put("GERMAN", "GERMAN_GERMANY");
				map.put("ITALIAN", "ITALIAN_ITALY");
				map.put("JAPANESE", "JAPANESE_JAPAN");
				map.put("KOREAN", "KOREAN_KOREA");
				map.put("NORWEGIAN", "NORWEGIAN_NORWAY");
				map.put("POLISH", "POLISH_POLAND");
				map.put("PORTUGUESE", "PORTUGUESE_PORTUGAL");
				map.put("RUSSIAN", "RUSSIAN_RUSSIA");
				map.put("SPANISH", "SPANISH_SPAIN");
				map.put("SWEDISH", "SWEDISH_SWEDEN");
		// Same text and language as last time: replay the cached speech URL
		if (speak_text.trim().equals(lastSpeakText)
				&& speak_language.equals(lastSpeakLanguage)) {
			playAudio(lastSpeakUrl);
		} else {
			// The previous download is removed before a new synthesis makes another one.
			delFile(currentTempFilePath);
			new SpeakTask().execute(map.get(speak_language).toString());
		}


	}
	class SpeakTask extends AsyncTask<String, Integer, String> {
		private String speak_lang;
		/**
		 * Built when the task is constructed, which Language_speak does on the thread that handles
		 * the click.
		 */
		private final ProgressDialog dialog = new ProgressDialog(parentContext);
		@Override
		// can use UI thread here
		protected void onPreExecute() {
			super.onPreExecute();
			this.dialog.show();
		}
		@Override
		protected String doInBackground(final String... dialect) {

			Speak.setClientId("YOUR_CLIENT_ID");
			Speak.setClientSecret("YOUR_CLIENT_SECRET");
			try {
				try {
					// dialect[0] is a constant name from the map, e.g. "FRENCH_FRANCE", which
					// valueOf turns into SpokenDialect.FRENCH_FRANCE; the call returns the URL of
					// the spoken audio.
					String sWavUrl = Speak.execute(speak_text.trim(),
							SpokenDialect.valueOf(dialect[0]));
					// The cache holds only the last trimmed text, its language and its URL, and it
					// is written only after Speak.execute returns. After a failure, the earlier
					// entry is kept.
					lastSpeakText =speak_text.trim();
					lastSpeakLanguage = speak_language;
					lastSpeakUrl = sWavUrl.trim();
					dialog.dismiss();
					delFile(currentTempFilePath);
					// Runs on the task's worker thread; playAudio starts its own thread for the
					// download and prepare.
					playAudio(sWavUrl.trim());
				} catch (Exception e) {
					// Failures are only logged; doInBackground returns null either way, so
					// onPostExecute still dismisses the dialog.
					Log.e(TAG, "speak_error" + e);
				}

			} catch (Throwable e) {
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// The dialog may already have been dismissed after a successful synthesis.
			dialog.dismiss();
		}

	}
	public static final int ItemHeight  = 48;
	public static final int PaddingLeft = 36;
	private void playAudio(final String strPath) {

		try
		{
			// Example: replaying the cached URL passes lastSpeakUrl, which equals currentFilePath,
			// so the existing player only calls start() again; after stop_media the field is null
			// and a new player is built.
			if (!strPath.equals(currentFilePath)
					|| mMediaPlayer == null )
			{
				currentFilePath = strPath;
				// The old player is released before it is replaced, so only one player holds the
				// audio resources.
				if (mMediaPlayer != null) mMediaPlayer.release();
				// The local final copy is what the Runnable uses, so a later call that replaces
				// mMediaPlayer does not redirect this thread.
				final MediaPlayer player = mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Log.i(TAG, "Error on Listener, what: " + what
								+ "extra: " + extra);
						return false;
					}
				});
				mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
							public void onBufferingUpdate(MediaPlayer vmp,  int percent) {
						Log.i(TAG, "Update buffer: " + Integer.toString(percent) + "%" );
					}
				});
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
						Log.i(TAG, "mMediaPlayer Listener Completed");
							}
				});
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						Log.i(TAG, "Prepared Listener");
					}
				});
				// setDataSource may download the whole file and prepare blocks, so both run on a
				// separate thread, on this player even if a later call replaces the field.
				Runnable r = new Runnable() {
					public void run() {

						try{
						setDataSource(player, strPath);
						player.prepare();
						Log.i(TAG, "Duration: " + player.getDuration());
						player.start();
						bIsReleased = false;
						}catch(Exception e){
							Log.e(TAG, e.getMessage(), e);
						}


					}
				};
				new Thread(r).start();
			}
			else
			{
				mMediaPlayer.start();
			}
		}
		catch (Exception e) {
			// Only exceptions from the code run on this thread reach here; the Runnable catches
			// its own.
			if(mMediaPlayer != null){
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}
			e.printStackTrace();
		}
	}

	private void setDataSource(final MediaPlayer player, final String strPath) throws Exception
	{
		// Local paths go straight to the player; only http and https URLs are downloaded first.
		if (!URLUtil.isNetworkUrl(strPath))
		{
			player.setDataSource(strPath);
		}
		else
		{
			if (!bIsReleased)
			{
				// Download the remote audio to a temp file before playing it
				URL myURL = new URL(strPath);
				URLConnection conn = null;
				try {
					conn = myURL.openConnection();
					conn.connect();
				} catch (Exception e) {
					Log.e(TAG, "conn error " + e);
				}
				InputStream is = conn.getInputStream();
				if (is == null) {
					throw new RuntimeException("stream is null");
				}

				// The file goes in the default temp directory, and its path is stored so delFile
				// can remove it before the next synthesis.
				File myTempFile = File.createTempFile("hippoplayertmp", ".mp3");
				currentTempFilePath = myTempFile.getAbsolutePath();

					FileOutputStream fos = new FileOutputStream(myTempFile);
					// Copies in 128-byte chunks until read returns -1 at end of stream; a 0 return
					// also ends the loop.
					byte buf[] = new byte[128];
					do
					{
						int numread = is.read(buf);
						if (numread <= 0)
						{
							break;
						}

						fos.write(buf, 0, numread);
					} while (true);
					fos.close();
					// The player is given the local copy, not the URL.
					player.setDataSource(currentTempFilePath);
					try {
						is.close();
					} catch (Exception ex) {
						Log.e(TAG, "is ::error: " + ex.getMessage(), ex);
					}
				}
			}
		}

	public void delFile(String strFileName) {
		File myFile = new File(strFileName);
		// Nothing happens when the file is missing, and the result of delete is ignored.
		if (myFile.exists()) {
			myFile.delete();
		} 
	}
	public String get_currentFilePath() {
		return currentFilePath;
	}
	public void call(Message msg) {
		// Any thread may post here; handleMessage then runs on the handler's Looper thread, where
		// notifyDataSetChanged must run.
		handler.sendMessage(msg);
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the adapter, so
	 * the adapter must be built on a Looper thread such as the UI thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			notifyDataSetChanged();
			super.handleMessage(msg);
		}
	};
	/**
	 * Setting the field to null makes the next playAudio call build a fresh player.
	 */
	public void stop_media() {
		if(mMediaPlayer != null){
		// stop comes before release, and the null check makes repeated calls do nothing.
		mMediaPlayer.stop();
		mMediaPlayer.release();
		mMediaPlayer = null;}
	}
}
