/*
 * Shows one timeline item passed in the ITEMS string-array extra, read as text (0), user (1), time
 * (2) and id (3). The icon comes from ImageCache keyed by the user name. Two buttons hand the item
 * to TwAction, tagged btn02 with id and tweet or btn03 with user. The third opens a dialog that
 * either shares the text or copies every http or https URL found in it to the clipboard.
 */
package com.ru426.android.smart_url_lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ListContent extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.list_content);
	    
	    // Once any extras are present, ITEMS must exist with at least indices 0 to 2.
	    if(this.getIntent().getExtras() != null) {
    		((TextView)findViewById(R.id.text)).setText(this.getIntent().getStringArrayExtra("ITEMS")[0].toString());
        	((TextView)findViewById(R.id.tw_user)).setText(this.getIntent().getStringArrayExtra("ITEMS")[1].toString());
        	((TextView)findViewById(R.id.tw_time)).setText(this.getIntent().getStringArrayExtra("ITEMS")[2].toString());
        	((ImageView)findViewById(R.id.icon)).setImageBitmap(ImageCache.getImage(this.getIntent().getStringArrayExtra("ITEMS")[1].toString()));
        	// Stores the bitmap just read back under the same user key.
        	ImageCache.setImage(this.getIntent().getStringArrayExtra("ITEMS")[1].toString(),ImageCache.getImage(this.getIntent().getStringArrayExtra("ITEMS")[1].toString()));
            
         }
	    
	    Button btn2 = (Button) findViewById(R.id.btn02);
	    Button btn3 = (Button) findViewById(R.id.btn03);
	    Button btn4 = (Button) findViewById(R.id.btn04);
	    
	    btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplication(),TwAction.class);
				
				i.putExtra("btnNo", "btn02");
				// Index 3 is only read on click, so this button needs a fourth entry in ITEMS.
				i.putExtra("id", getIntent().getStringArrayExtra("ITEMS")[3].toString());
				i.putExtra("tweet", getIntent().getStringArrayExtra("ITEMS")[0].toString());
		    	
		    	startActivity(i);
				
			}
	    });
	    
	    btn3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplication(),TwAction.class);
				
				i.putExtra("btnNo", "btn03");
				i.putExtra("user", getIntent().getStringArrayExtra("ITEMS")[1].toString());
		    	
		    	startActivity(i);
				
			}
	    });
	    
	    
	    
	    
	    btn4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				open_dl();
				
			}
	    });

	}
	
	void open_dl() {
		// アラートダイアログのタイトルを設定します
	
		final CharSequence[] items = {getString(R.string.share), getString(R.string.btn05)};
		AlertDialog.Builder adialog= new AlertDialog.Builder(ListContent.this);
		adialog.setTitle(getString(R.string.select)) ;
		adialog.setItems(items, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int item){
				
				// The text comes from the view at click time, which holds ITEMS[0] when extras
				// were present.
				final TextView tv = (TextView)findViewById(R.id.text);
				String query = tv.getText().toString();
				
				// The choice is matched by its label rather than by its index.
				if (items[item].equals(getString(R.string.share))) {
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);//sendの意味
					intent.setType("text/plain"); 
					intent.putExtra(android.content.Intent.EXTRA_TEXT, query);
					
					
					try
					{
					   startActivity(Intent.createChooser(intent, getString(R.string.share)));
					}
					// アプリ無し対策
					catch (ActivityNotFoundException e)
					{
					}
				}
				
				if (items[item].equals(getString(R.string.btn05))) {
					
					Pattern GREEDY_URL_MATCH_PATTERN = Pattern.compile("(http|https):([^\\x00-\\x20()\"<>\\x7F-\\xFF])*", Pattern.CASE_INSENSITIVE);
					Matcher matcher = GREEDY_URL_MATCH_PATTERN.matcher(query);
					String new_query = "";
					
					// Each match ends with a newline. With no matches, an empty string goes to the
					// clipboard.
					while(matcher.find()) {
						new_query = new_query + matcher.group() + "\n";
					}
					// クリップボードへコピー
					ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
					cm.setText(new_query);
				
									
				}
				
				
				return;
				
			}
			});
			adialog.show();

			return;
	}

	
	
	

}
