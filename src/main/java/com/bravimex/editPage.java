/*
 * Edits a page of codes for a 64-column, 16-row dot display reached over WiFi, previews it and
 * sends it to the display. The page is an int list in Saved_Char in which values below 200 are
 * characters, 200–209 switch the font and BGBuffCode's range sets the colour; Curr_Char is the
 * cursor within it. Each edit goes through the insert and remove helpers and then Refresh_Screen,
 * which lays Char_Data glyphs into Disp_Buff column masks; Refresh_Buff paints them into a bitmap
 * shown behind the screen view. GetDeviceConfig runs first to learn the connection name, then
 * GetDisplayData loads the page through LoadDisplay, and SetDisplayData posts the message or
 * speed. GlobalVars.Loading blocks overlapping requests, and oldMessage and oldSpeed suppress
 * unchanged sends.
 */
package com.bravimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class editPage extends AppCompatActivity {

	/**
	 * Columns of the display; Disp_Buff, the cursor column and the scrolling all count in these
	 * columns, each 16 dots high.
	 */
	int ScreenWidth=64;
	/**
	 * Capacity of Saved_Char in codes; inserts stop one short of it, so typing fills at most 249
	 * codes, while LoadDisplay may fill all 250.
	 */
	int MaxPage_Len=250;
	BGBuffCode BGBuffcode=new BGBuffCode();

	/**
	 * Start_Char is the first code drawn (the scroll), Page_Len the number of codes in use,
	 * Curr_Char the number of codes before the cursor, Cursor_Position the cursor's display
	 * column, and Font the font at the cursor as Get_CursurLocation last found it.
	 */
	int Start_Char=0,Page_Len=0,Curr_Char=0,Cursor_Position=0,Font=201;
	/**
	 * One long per column, bit n set meaning row n is lit; only the first ScreenWidth entries are
	 * written or drawn.
	 */
	long[] Disp_Buff=new long[80];
	int[] Saved_Char=new int[255];

	/**
	 * oldSpeed is the last speed read or sent; page_num is the page being edited, kept within 0–9
	 * by Change_Page.
	 */
	int oldSpeed=0,CurrFont=0,page_num=0;

	/**
	 * Code string last loaded or sent; fetch and save compare against it to report Un-Changed.
	 */
	String oldMessage="";

	//Form References
	LinearLayout ScreenView,KeyboardContainer;
	double DisplayWidth=1;
	double Pix_Size=1,Key_Pix_Size=1;
	int Full_x=1,Full_y=1;

	String ConnectedTo="";

	Bitmap ScreenBG;
	Canvas ScreenCanvas;
	Spinner SpnrFont,SpnrSpeed,SpnrColor;

	String FontNames[]={"Font","Hindi","English","Number","Symbol","Graphics","Text","Urdu"};
	String ColorNames[]={"Color","Red","Green","Blue","Cyan","Yellow","Purple","Random","Rainbow","Diamond","Spirel","Slant","daimond4","Flag","HorFour","TriZig"};
	/**
	 * Codes parallel to ColorNames; index 0 pairs with the placeholder label and is never applied.
	 */
	int ColorVals[]={0,230,231,232,233,234,235,236,237,238,239,240,241,242,243,244};
	String SpeedNames[]={"Speed","Min","Slower","Slow","Normal","Speedy","Fast","SuperFast","Max"};
	/**
	 * Values sent as speed, parallel to SpeedNames; index 0 is the placeholder.
	 */
	int SpeedVals[]={0,65,44,28,20,15,11,8,6};

	boolean DisplayConnected=false;

	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}
	//Form References END
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_page);
        Callhttp();
		ScreenView=findViewById(R.id.screen);
		paintOnScreenPix.setColor(Color.parseColor("#000000"));
		paintOffScreenPix.setColor(Color.parseColor("#000000"));
		paintCursorScreen.setColor(Color.parseColor("#0000ff"));

		KeyboardContainer=findViewById(R.id.KeyboardContainer);

		SpnrFont=findViewById(R.id.SpnrFont);ResetSpinner(SpnrFont,FontNames);
		SpnrSpeed=findViewById(R.id.SpnrSpeed);ResetSpinner(SpnrSpeed,SpeedNames);
		SpnrColor=findViewById(R.id.SpnrColor);ResetSpinner(SpnrColor,ColorNames);

		// Pix_Size and Key_Pix_Size come from integer division; for a screen 1080 pixels wide,
		// DisplayWidth is 756, Pix_Size is 16 and Key_Pix_Size is 14, so the bitmap is 1024 by
		// 256.
		DisplayWidth=getScreenWidth()*0.7;
		Pix_Size=getScreenWidth()/ScreenWidth;
		Key_Pix_Size=getScreenWidth()/75;

		Full_x=(int) (ScreenWidth*Pix_Size);
		Full_y=(int) (16*Pix_Size);

		ScreenBG= Bitmap.createBitmap(Full_x,Full_y, Bitmap.Config.ARGB_8888);
		ScreenCanvas=new Canvas(ScreenBG);

		SetEvents();
        // bind the process to the WiFi network once it is available
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Asks for a WiFi network and binds the whole process to the first one that comes, so
            // the plain HTTP calls to the display use WiFi; the callback unregisters itself after
            // that first network.
            final ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            manager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        manager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    manager.unregisterNetworkCallback(this);
                }
            });
        }
	}
	/**
	 * Rebuilds the adapter from the array so that a rewritten placeholder label at index 0 is
	 * shown; the font and speed listeners rely on this.
	 */
	void ResetSpinner(Spinner spnr,String[] Names){
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,Names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnr.setAdapter(adapter);
	}

	@Override
	public void onResume() {super.onResume();
		// Runs on every resume, including the return from ChangePswd, so the information dialog
		// and its fetch come back each time.
		if(GlobalVars.CloseApp){
			new AlertDialog.Builder(this)
					.setTitle("Closing App.")
					.setMessage("Start app after Connecting to Display.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
		}else{
			new AlertDialog.Builder(this)
					.setTitle("Information!")
					.setMessage("> Close Mobile Data.\n"
							+ "> Connect to WiFi Display. \n"
							+ "> Open App. ")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Fetch_DisplayData();
						}})
					.setIcon(android.R.drawable.ic_dialog_info).show();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Sizes the preview to the bitmap so each dot covers Pix_Size screen pixels.
		ScreenView.getLayoutParams().height=Full_y;
		ScreenView.getLayoutParams().width=Full_x;
		ScreenView.requestLayout();

		// Keyboards are stored in call order: index 0 is the font-200 set, 1 to 3 are font-201
		// letters, digits and symbols, 4 is the font-202 symbols, and 5 and 6 are font-202 wide
		// keys. They are built before the first Refresh_Screen, while paintOnScreenPix, which
		// GetCharTable borrows, still has the black set in onCreate.
		LoadKeyboard("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz@#$%^&*()_+-={}|:\"<>?`[]\\;',./",200,15);
		LoadKeyboard("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz",201,15);
		LoadKeyboard("1234567890",201,15);
		LoadKeyboard("!@#$%^&*()_+-={}|:\"<>?`[]\\;',./",201,15);
		LoadKeyboard("!\"#$%&'()*+,-./0123456789:;<=>?@[\\]^_`{|}~",202,15);
		LoadKeyboard("ABCDEFGHIJKLMNOP",202,75);LoadKeyboard("QRSTUVWXYZ",202,75);
		Refresh_Screen();
	}

	void Fetch_DisplayData(){
		// The busy check comes before the unchanged check; the page is fetched only once
		// ConnectedTo is known, otherwise GetDeviceConfig runs and its handler fetches the page.
		if(GlobalVars.Loading){ShowMessage("Working...");return;}
		if(GetCurrentMessage().equals(oldMessage)){ShowMessage("Un-Changed");return;}

		if(ConnectedTo.isEmpty()){
			ShowMessage("Getting Connection Name");
			new GetDeviceConfig().execute();
		}else{
			new GetDisplayData().execute("page_num", ""+page_num);
		}
	}
	/**
	 * The reply is comma-separated numbers: the speed first, then up to MaxPage_Len codes. A
	 * number that fails to parse ends the parse, keeps the codes read before it and leaves
	 * oldSpeed and oldMessage unchanged. The cursor returns to the start.
	 */
	void LoadDisplay(String Values){
		Page_Len=0;Curr_Char=0;
		String vals[]=Values.split(",");
		if(vals.length>0){
			try{
				int spd=Integer.parseInt(vals[0]);
				for(int i=1;i<vals.length & Page_Len<MaxPage_Len;i++)
					Saved_Char[Page_Len++]=Integer.parseInt(vals[i]);

				oldSpeed=spd;
				for(int i=0;i<7;i++)
					if(spd>(SpeedVals[i]+SpeedVals[i+1])/2)i=100;

				// Records the loaded page so that a Save with no edits reports Un-Changed.
				oldMessage=GetCurrentMessage();
			}
			catch(Exception ex){
			}
		}
		// Reached even with empty or unparsable input; it marks the display connected and shows
		// the font-201 keyboard.
		DisplayConnected=true;
		ShowKeyboard(201);
		Refresh_Screen();
	}
	/**
	 * Writes each code with a trailing comma, so codes 65 and 66 give "65,66,". A page that is
	 * empty or holds only spaces (32) is replaced by a fixed code list, so a blank page is never
	 * sent as an empty string.
	 */
	String GetCurrentMessage(){
		String OutChars="";
		boolean empty=true;
		for(int i=0;i<Page_Len;i++){
			OutChars+=(Saved_Char[i])+",";
			if(Saved_Char[i]!=32)empty=false;
		}
		if(empty)OutChars="78,111,32,77,101,115,115,97,103,101,32";
		return OutChars;
	}
	/**
	 * Clearing oldMessage makes the fetch run even when the new page's text matches the old one.
	 */
	void Change_Page(int newPage){
		if(newPage<0)return;if(newPage>9)return;
		if(newPage==page_num)return;
		page_num=newPage;
		oldMessage="";Fetch_DisplayData();
	}

	/**
	 * X position where the current drag step began; it moves forward each time a step fires, so
	 * one long drag can step several times.
	 */
	float downX;
	void SetEvents(){
		ScreenView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downX=event.getX();
						return true;
					case MotionEvent.ACTION_MOVE:
						final float upX = event.getX();float diff=downX - upX;
						if (Math.abs(diff)>DisplayWidth) {  // long swipe changes page
							downX=event.getX();
							if (diff< 0) {
                            	Change_Page(page_num+1);
								return true;
							}else if(diff>0){
                            	Change_Page(page_num-1);
								return true;
							}
						}else if (Math.abs(diff) > 70){
							if (diff< 0) {
								if( Curr_Char<Page_Len){
									downX=event.getX();
									Next_Char();
								}
							}else if(diff>0 ){
								if(Curr_Char>0){
									downX=event.getX();
									Prev_Char();
								}
							}
						}
						return true;
				}
				return false;
			}
		});

		findViewById(R.id.btn_Refresh).setOnClickListener(new View.OnClickListener(){
			public void onClick(View T){
				Fetch_DisplayData();
			}});
		findViewById(R.id.btn_Setting).setOnClickListener(new View.OnClickListener(){
			public void onClick(View T){
				Intent i=new Intent(editPage.this,ChangePswd.class);
				startActivity(i);
			}});
		findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener(){
			public void onClick(View T){
				// Remove_Char_From_Saved_Char takes a 1-based position, so passing Curr_Char
				// removes the code just before the cursor, which then steps back.
				if(Curr_Char>0){
					Remove_Char_From_Saved_Char(Curr_Char);
					Curr_Char--;
					Refresh_Screen();
				}
			}});
		// Long press on either delete key empties the page; returning false lets the click also
		// fire, which does nothing on the emptied page.
		findViewById(R.id.BtnBack).setOnLongClickListener(new View.OnLongClickListener(){public boolean onLongClick(View v){
			ClearData();return false;}});
		findViewById(R.id.BtnDel).setOnClickListener(new View.OnClickListener(){
			public void onClick(View T){
				// Removes the code after the cursor (1-based position Curr_Char+1) and leaves the
				// cursor where it is.
				if(Curr_Char<Page_Len)Remove_Char_From_Saved_Char(Curr_Char+1);
				Refresh_Screen();
			}});
		findViewById(R.id.BtnDel).setOnLongClickListener(new View.OnLongClickListener(){public boolean onLongClick(View v){
			ClearData();return false;}});

		findViewById(R.id.BtnSpace).setOnClickListener(new View.OnClickListener(){
			public void onClick(View T){Insert_Char_Into_Saved_Char(32);Refresh_Screen();}});
		findViewById(R.id.BtnSave).setOnClickListener(new View.OnClickListener(){
			public void onClick(View T){
				 submitFrm();
			}});

		SpnrFont.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Spinner position p shows keyboard p+199, which is list index p−1; Number (3)
				// shows index 2, the font-201 digits. The typed font comes from the key's tag, not
				// from this choice.
				if(pos>0){ShowKeyboard(pos+199);FontNames[0]="Font ("+FontNames[pos].charAt(0)+")";ResetSpinner(SpnrFont,FontNames);}
			}public void onNothingSelected(AdapterView<?> adapterView) {	}
		});
		SpnrSpeed.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if(pos>0){
					// The speed is sent at once, and the placeholder label then shows the chosen
					// position.
					submitSpeed(pos);
					SpeedNames[0]="Speed ("+pos+")";
					ResetSpinner(SpnrSpeed,SpeedNames);


				}
			}public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		SpnrColor.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Also reached when SetBgToSpinner selects the colour already in effect, which
				// SetColor ignores.
				if(pos>0){SetColor(ColorVals[pos]);
				}
			}public void onNothingSelected(AdapterView<?> adapterView) {}
		});
	}

	/**
	 * Only the length and the cursor are reset; the array contents stay.
	 */
	void ClearData(){Curr_Char=0;Page_Len=0;Refresh_Screen();}
	/**
	 * Selects the spinner entry for the colour in effect at the cursor; a code not in ColorVals
	 * leaves the spinner unchanged, and setting i to 999 ends the loop at the first match.
	 */
	void SetBgToSpinner(){int BG=Get_Curr_BGColor();
		for(int i=1;i<ColorVals.length;i++)
			if(ColorVals[i]==BG){
				SpnrColor.setSelection(i);i=999;
			}
	}
	/**
	 * Returns the last colour code before the cursor, or BG_Red when there is none.
	 */
	int Get_Curr_BGColor(){int outVal=BGBuffcode.BG_Red;
		for(int i=0;i<Curr_Char;i++)
			if(Saved_Char[i]>=BGBuffcode.BGCodeStart & Saved_Char[i]<=BGBuffcode.BGCodeEnd)outVal=Saved_Char[i];
		return outVal;
	}
	/**
	 * Overwrites a colour code directly before the cursor rather than adding a second one;
	 * otherwise it inserts one at the cursor, which moves the cursor past it.
	 */
	void SetColor(int ColorVal){
		if(Get_Curr_BGColor()==ColorVal)return;
		BGBuffcode.SetCurrBGCode(ColorVal);
		if(Curr_Char>0){
			if(Saved_Char[Curr_Char-1]>=BGBuffcode.BGCodeStart & Saved_Char[Curr_Char-1]<=BGBuffcode.BGCodeEnd)
				Saved_Char[Curr_Char-1]=ColorVal;
			else
				Insert_Char_Into_Saved_Char(ColorVal);
		}else
			Insert_Char_Into_Saved_Char(ColorVal);
		Refresh_Screen();
	}

	/**
	 * paintOnScreenPix is recoloured for every dot in Refresh_Buff and is borrowed by
	 * GetCharTable; the other two keep the colours set in onCreate.
	 */
	Paint paintOnScreenPix=new Paint(),paintOffScreenPix=new Paint(),paintCursorScreen=new Paint();
	/**
	 * Paints the cursor column fully in the cursor colour, lit dots in the colour BGBuffCode holds
	 * for that column and row, and all other dots in the off colour. Each dot is Pix_Size−1 wide,
	 * so the off-coloured fill drawn first shows as a one-pixel grid.
	 */
	void Refresh_Buff(){
		ScreenCanvas.drawRect(0,0,Full_x,Full_y,paintOffScreenPix);
		for(int pix=0;pix<ScreenWidth;pix++)
			for(int px=0;px<16;px++){
				paintOnScreenPix.setColor(BGBuffcode.GetBuffPixel(BGBuffcode.BGBuff,pix,px));
				if(pix==Cursor_Position){
					ScreenCanvas.drawRect((int)(pix*Pix_Size),(int)(px*Pix_Size),
							(int)(pix*Pix_Size+Pix_Size-1),(int)(px*Pix_Size+Pix_Size-1),paintCursorScreen);
				}else if((Disp_Buff[pix]>>px & 0b1)==0b1){
					ScreenCanvas.drawRect((int)(pix*Pix_Size),(int)(px*Pix_Size),
							(int)(pix*Pix_Size+Pix_Size-1),(int)(px*Pix_Size+Pix_Size-1),paintOnScreenPix);
				}else {
					ScreenCanvas.drawRect((int)(pix*Pix_Size),(int)(px*Pix_Size),
							(int)(pix*Pix_Size+Pix_Size-1),(int)(px*Pix_Size+Pix_Size-1),paintOffScreenPix);
				}
			}
		ScreenView.setBackgroundDrawable(new BitmapDrawable(ScreenBG));
	}
	/**
	 * Rebuilds Disp_Buff and the per-column colours from Saved_Char, first scrolling so the cursor
	 * column falls inside the display. A glyph row from GetChar_Int holds the width at index 0,
	 * flags at 1 and column masks from 2; a normal glyph is followed by one blank column.
	 */
	void Refresh_Screen(){
		int pix=0,NextChar;int NextData,LastNonBlank=0,Last=0,Moved=0;

		// Colour state restarts from red on each redraw; the codes before Start_Char are replayed
		// below so the first visible column gets the font and colour in effect there.
		BGBuffcode.RandomBGCode=BGBuffcode.BGCodeStart;BGBuffcode.SetCurrBGCode(BGBuffcode.BG_Red);SetBgToSpinner();

		for(Last=0;Last<ScreenWidth;Last++)Disp_Buff[Last]=0b0;

		if(Start_Char>Curr_Char) Start_Char=Curr_Char;
		// Scrolls one code at a time until the cursor column is below ScreenWidth; the line above
		// scrolls back when the cursor has moved before Start_Char.
		Get_CursurLocation();while(Cursor_Position>=ScreenWidth){Start_Char++;Get_CursurLocation();}


		// NextChar is a 1-based position, so Saved_Char[NextChar-1] is the code being drawn.
		NextChar=Start_Char;if(NextChar==0){Disp_Buff[0]=0b0;NextChar++;}
		int Font=201;
		for(int i=0;i<Start_Char;i++){
			if(Saved_Char[i]>=200 & Saved_Char[i]<210)Font=Saved_Char[i];
			if(Saved_Char[i]>=BGBuffcode.BGCodeStart & Saved_Char[i]<=BGBuffcode.BGCodeEnd)
				BGBuffcode.SetCurrBGCode(Saved_Char[i]);
		}
		// Once the codes run out, the rest of the display is blanked in the current colour, which
		// fills the remaining columns and ends the loop.
		while(pix<ScreenWidth ){
			if(NextChar<=Page_Len){
				if(Saved_Char[NextChar-1]>=200 & Saved_Char[NextChar-1]<210)Font=Saved_Char[NextChar-1];
				if(Saved_Char[NextChar-1]>=BGBuffcode.BGCodeStart & Saved_Char[NextChar-1]<=BGBuffcode.BGCodeEnd)
					BGBuffcode.SetCurrBGCode(Saved_Char[NextChar-1]);

				int L=GetChar_Int(Font,Saved_Char[NextChar-1],0);int IW=GetChar_Int(Font,Saved_Char[NextChar-1],1);
				// Font-200 codes below 128 combine with their neighbours. If flag bit 7 is set,
				// the glyph is ORed over columns starting at LastNonBlank minus the low 7 bits,
				// and pix does not advance. Otherwise the glyph starts one column back, over the
				// previous blank, and LastNonBlank becomes its start plus the low 7 bits: with pix
				// 20 and flags 3 the glyph starts at 19 and LastNonBlank is 22. A normal glyph
				// resets LastNonBlank to 0, so a following overlay whose offset is above 0 falls
				// back to pix.
				if(Font!=200  | Saved_Char[NextChar-1]>127 ){
					for(NextData=2;NextData<L+2 &pix<ScreenWidth;pix++,NextData++){
						Disp_Buff[pix]=Disp_Buff[pix] | GetChar_Int(Font,Saved_Char[NextChar-1],NextData);
						BGBuffcode.SetBGBuffCode(pix,BGBuffcode.BGCode);
					}
					if(pix<ScreenWidth){
						Disp_Buff[pix]=0b0;BGBuffcode.SetBGBuffCode(pix,BGBuffcode.BGCode);
						pix++;
					}
					LastNonBlank=0;
				}else if((IW &(1<<7))>0){
					// overlay on the previous glyph without advancing the column
					Moved=LastNonBlank-(IW & 0x7f);if(Moved<0)Moved=pix;
					for(NextData=2;NextData<L+2 &Moved<ScreenWidth;Moved++,NextData++){
						Disp_Buff[Moved]=Disp_Buff[Moved] | GetChar_Int(Font,Saved_Char[NextChar-1],NextData);
						BGBuffcode.SetBGBuffCode(Moved,BGBuffcode.BGCode);
					}
				}else{
					if(pix>0)pix--;
					LastNonBlank=pix+(IW & 0x7f);
					for(NextData=2;NextData<L+2 &pix<ScreenWidth;pix++,NextData++){
						Disp_Buff[pix]=Disp_Buff[pix] | GetChar_Int(Font,Saved_Char[NextChar-1],NextData);
						BGBuffcode.SetBGBuffCode(pix,BGBuffcode.BGCode);
					}
				}
				NextChar++;BGBuffcode.newletter=true;
			}else for(;pix<ScreenWidth;pix++){Disp_Buff[pix]=0b0;BGBuffcode.SetBGBuffCode(pix,BGBuffcode.BGCode);}
		}
		Refresh_Buff();
	}
	// Walks the same layout as Refresh_Screen up to Curr_Char to find the cursor column
	void Get_CursurLocation(){
		// Steps through the codes up to Curr_Char the way Refresh_Screen does, without drawing and
		// without replaying colours. Normal glyphs count past ScreenWidth here, so the scroll loop
		// can see a cursor beyond the edge. The cursor is the last column reached, the gap after
		// the glyph before it, or 0. The font found is stored in the Font field, which KeyPressed
		// compares with.
		int pix=0,NextChar;int NextData,LastNonBlank=0,Moved=0;
		if(Start_Char>Curr_Char) Start_Char=Curr_Char;
		NextChar=Start_Char;if(NextChar==0){Disp_Buff[0]=0b0;NextChar++;}
		int Font=201;
		for(int i=0;i<Start_Char;i++)if(Saved_Char[i]>=200 & Saved_Char[i]<210)Font=Saved_Char[i];
		while(NextChar<=Curr_Char ){
			if(Saved_Char[NextChar-1]>=200 & Saved_Char[NextChar-1]<210)Font=Saved_Char[NextChar-1];
			int L=GetChar_Int(Font,Saved_Char[NextChar-1],0);int IW=GetChar_Int(Font,Saved_Char[NextChar-1],1);
			if(Font!=200  | Saved_Char[NextChar-1]>127 ){
				for(NextData=2;NextData<L+2 ;pix++,NextData++);
				if(pix<ScreenWidth){
					Disp_Buff[pix]=0b0;
					pix++;
				}
				LastNonBlank=0;
			}else if((IW &(1<<7))>0){
				Moved=LastNonBlank-(IW & 0x7f);if(Moved<0)Moved=pix;
				for(NextData=2;NextData<L+2 &Moved<ScreenWidth;Moved++,NextData++);
			}else{
				if(pix>0)pix--;
				LastNonBlank=pix+(IW & 0x7f);
				for(NextData=2;NextData<L+2 ;pix++,NextData++);
			}
			NextChar++;
		}Cursor_Position=(pix>0)?pix-1:pix;this.Font=Font;
	}
	/**
	 * When the key's font differs from the font at the cursor, font codes are placed so that only
	 * this character changes font. In mid-text, keyFont then Font are inserted and the cursor
	 * steps back between them: "ab|c" in font 201 with a font-202 key x gives a,b,202,x,201,c,
	 * provided each insert is accepted. A font code just after the cursor is stepped past if it
	 * equals keyFont; one just before the cursor is stepped back over if it differs.
	 */
	void KeyPressed(int keychar,int keyFont){
		if(keyFont!=Font){
			if(Curr_Char==Page_Len){
				Insert_Char_Into_Saved_Char(keyFont);
			}else if(Saved_Char[Curr_Char]>=200 & Saved_Char[Curr_Char]<210){
				if(Saved_Char[Curr_Char]==keyFont)
					Curr_Char++;
				else if(Saved_Char[Curr_Char]!=keyFont)
					Insert_Char_Into_Saved_Char(keyFont);
			}else if(Curr_Char==0){
				// At the start of the page no code is inserted for the default font 201.
				if(keyFont!=201)Insert_Char_Into_Saved_Char(keyFont);
				Insert_Char_Into_Saved_Char(Font);
				Curr_Char--;
			}else if(Saved_Char[Curr_Char-1]>=200 & Saved_Char[Curr_Char-1]<210){
				if(Saved_Char[Curr_Char-1]!=keyFont)Curr_Char--;
			}else{
				Insert_Char_Into_Saved_Char(keyFont);
				Insert_Char_Into_Saved_Char(Font);
				Curr_Char--;
			}
		}

		Insert_Char_Into_Saved_Char(keychar);
		Refresh_Screen();
	}
	/**
	 * Returns one entry of a glyph row; codes 200 and up use the command table whatever the font.
	 * Font 202 splits ASCII over two tables: 'A' (65) is Text row 0 and 'a' (97) Text row 26,
	 * while '@' (64) is Symbol row 32 and '[' (91) Symbol row 33. Any failed index returns
	 * English_Data[1][0] instead of throwing.
	 */
	int GetChar_Int(int Font,int MyChar,int RecvPos){
		try {
		if(MyChar>=200)
			return(Char_Data.Cmnd_Data[MyChar-200][RecvPos]);
		else if(Font==200)
			return(Char_Data.Hindi_Data[MyChar-32][RecvPos]);
		else if(Font==201)
			return(Char_Data.English_Data[MyChar-32][RecvPos]);
		else if(Font==202){
			if(MyChar<65)     	return(Char_Data.Symbol_Data[MyChar-32][RecvPos]);
			else if(MyChar<91) 	return(Char_Data.Text_Data[MyChar-65][RecvPos]);
			else if(MyChar<97)	return(Char_Data.Symbol_Data[MyChar-58][RecvPos]);
			else if(MyChar<123) return(Char_Data.Text_Data[MyChar-71][RecvPos]);
			else if(MyChar<127)	return(Char_Data.Symbol_Data[MyChar-84][RecvPos]);
		}
		return(Char_Data.English_Data[MyChar-32][RecvPos]);
		}catch (Exception ex){}
		return(Char_Data.English_Data[1][0]);
	}
	/**
	 * Clears the keyboard area first, so a font below 200 leaves no keyboard; the font minus 200
	 * indexes LoadKeyboard's call order.
	 */
	void ShowKeyboard(int Font){KeyboardContainer.removeAllViews();
		if(Font<200)return;
		CurrFont=Font;
		KeyboardContainer.addView(Keyboards.get(Font-200));
		Keyboards.get(Font-200).getLayoutParams().width=(int)(Key_Pix_Size*75);
		Keyboards.get(Font-200).requestLayout();
	}
	//Character Buttons Load
	List<TableLayout> Keyboards=new ArrayList<TableLayout>();
	/**
	 * Adds one TableLayout to Keyboards per call. Keys 15 wide go five to a row; any other width
	 * keeps row at 0, so each key gets its own row. Each key is a LinearLayout tagged with the
	 * font, holding a child tagged with the character code, and the click reads both tags.
	 */
	void LoadKeyboard(String Characters,int Font,int KeyWidth){int row = 0;TableRow tRow = null;
		TableLayout tableLayout=new TableLayout(this);Keyboards.add(tableLayout);LinearLayout Key,KeyBtn;
		for(int i=0;i<Characters.length();i++){
			if(row==0) {tRow=new TableRow(this);tableLayout.addView(tRow);}
			Key=new LinearLayout(this);tRow.addView(Key);Key.setOrientation(LinearLayout.VERTICAL);
			Key.setTag(Font);Key.getLayoutParams().width=(int)(Key_Pix_Size*KeyWidth);Key.getLayoutParams().height=(int)(Key_Pix_Size*17);Key.requestLayout();
			KeyBtn=new LinearLayout(this);Key.addView(KeyBtn);KeyBtn.setOrientation(LinearLayout.VERTICAL);KeyBtn.setTag((int)Characters.charAt(i));
			KeyBtn.getLayoutParams().width=(int)(Key_Pix_Size*KeyWidth);KeyBtn.getLayoutParams().height=(int)(Key_Pix_Size*17);KeyBtn.requestLayout();
			KeyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.AnimateBG((View)v.getParent(),0xff0000ff,0xffffffff,100);
					KeyPressed((Integer) v.getTag(),(Integer) ((View)v.getParent()).getTag());
				}});
			GetCharTable(Font,Characters.charAt(i),KeyBtn,KeyWidth);
			if(KeyWidth==15)row++;if(row==5)row=0;}
	}
	/**
	 * Draws the glyph centred on a bitmap KeyWidth by 17 dots in size: a glyph 5 wide on a key 15
	 * wide starts at column 5. Columns beyond the key width are dropped.
	 */
	void GetCharTable(int Font,int MyChar,LinearLayout KeyLayout,int KeyWidth){
		Paint drawOnPix=new Paint(),NotOnPix =new Paint();int NextData,NextCol;
		drawOnPix.setColor(Color.parseColor("#000000"));NotOnPix.setColor(Color.parseColor("#ffffff"));
		Bitmap CharBitMap= Bitmap.createBitmap((int)(KeyWidth*Key_Pix_Size),(int)(17*Key_Pix_Size), Bitmap.Config.ARGB_8888);
		Canvas CharCanvas=new Canvas(CharBitMap);
		int L=GetChar_Int(Font,MyChar,0),pix=(KeyWidth-L)/2;
		for(NextData=2;NextData<L+2 &pix<KeyWidth;pix++,NextData++){
			NextCol=GetChar_Int(Font,MyChar,NextData);
			for(int px=0;px<16;px++){
				if((NextCol & (1<<px))>0)
					CharCanvas.drawRect((int)(pix*Key_Pix_Size),(int)(px*Key_Pix_Size),
							(int)(pix*Key_Pix_Size+Key_Pix_Size),(int)(px*Key_Pix_Size+Key_Pix_Size),paintOnScreenPix);
			}
		}
		KeyLayout.setBackgroundDrawable(new BitmapDrawable(CharBitMap));
	}
	//Saved Char Basics
	void Insert_Char_Into_Saved_Char(int NewChar){
		if(GetChar_Int(Font,NewChar,0)==0)return;
		if(Page_Len<MaxPage_Len-1){
			Page_Len++;
			int i;
			for(i=Page_Len;i>Curr_Char+1;i--)
				Saved_Char[i-1]=Saved_Char[i-2];
			Saved_Char[i-1]=NewChar;
			Curr_Char++;
		}
	}
	/**
	 * Last_Char is 1-based, so 1 removes Saved_Char[0]; values out of range do nothing, and the
	 * cursor never moves here.
	 */
	void Remove_Char_From_Saved_Char(int Last_Char){
		if(Last_Char<=0 | Last_Char>Page_Len)return;
		for(int i=Last_Char-1;i<Page_Len;i++)
			Saved_Char[i]=Saved_Char[i+1];
		Page_Len--;
	}
	/**
	 * Returns the font code in effect at the cursor, or 201 when no font code comes before it.
	 */
	int Get_Curr_Font(){int FontNo=201;
		for(int i=0;i<Curr_Char;i++)
			if(Saved_Char[i]>=200 & Saved_Char[i]<=210)FontNo=Saved_Char[i];
		return FontNo;
	}
	/**
	 * Works like SetColor for font codes: it overwrites a font code directly before the cursor or
	 * inserts a new one.
	 */
	void Set_Font(int Font){
		if(Get_Curr_Font()==Font)return;
		this.Font=Font;
		if(Page_Len>0){
			if(Saved_Char[Curr_Char-1]>=200 & Saved_Char[Curr_Char-1]<=209)
				Saved_Char[Curr_Char-1]=Font;
			else
				Insert_Char_Into_Saved_Char(Font);
		}else
			Insert_Char_Into_Saved_Char(Font);
	}
	/**
	 * Cursor steps stay within 0 and Page_Len; each one redraws, which may scroll the view.
	 */
	public void Next_Char(){
		if(Curr_Char<Page_Len)Curr_Char++;
		Refresh_Screen();
	}
	public void Prev_Char(){
		if(Curr_Char>0)Curr_Char--;
		Refresh_Screen();
	}

	void ShowMessage(String msg){
		Toast.makeText(getApplicationContext(),msg , Toast.LENGTH_SHORT).show();}

	/**
	 * Checks run in the order unchanged, busy, connected; the page is sent as the message field
	 * together with its page number.
	 */
	void submitFrm(){ String msg=GetCurrentMessage();
		if(msg.equals(oldMessage)){ShowMessage("Un-Changed");return;}
		if(GlobalVars.Loading){ShowMessage("Working...");return;}
		if(!DisplayConnected){ShowMessage("No Connected to Display");return;}
		new SetDisplayData().execute("message", msg, "page_num", ""+page_num);
	}
	void FormSubmitted(){
		oldMessage=GetCurrentMessage();
	}
	//Speed Changed
	void submitSpeed(int index){
		if(oldSpeed==SpeedVals[index]){ShowMessage("Un-Changed");return;}
		if(GlobalVars.Loading){ShowMessage("Working...");return;}
		if(!DisplayConnected){ShowMessage("No Connected to Display");return;}
		oldSpeed=SpeedVals[index];
		new SetDisplayData().execute("speed", ""+SpeedVals[index]);
	}
	//Speed Changed END


	//------------------------------------------------------------------------------------
	//HTTPConn//
    void Callhttp() {
        // Registers a lasting WiFi callback that makes each WiFi network that appears the process
        // default; onDestroy unregisters it through WifiCallback.
        ConnectivityManager cm= (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder=new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        cm.registerNetworkCallback(builder.build(),WifiCallback=new ConnectivityManager.NetworkCallback(){

            @Override
            public void onAvailable(Network network) {
                ConnectivityManager.setProcessDefaultNetwork(network);
            }
        });
    }
	ConnectivityManager.NetworkCallback WifiCallback;
	@Override
	protected void onDestroy() {super.onDestroy();
		((ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(WifiCallback);
	}
	/**
	 * Blocks touches on the window and queues a request for the display's config; doInBackground
	 * returns at once. DeviceConfigRecieved or DeviceConfigRecieved_Failed then runs on the UI
	 * thread, and both paths lift the block.
	 */
	private class GetDeviceConfig extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... Params) {
			// Touches on the window stay blocked until the config reply or failure comes back.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);}});
			GlobalVars.Loading=true;

			OkHttpClient client = new OkHttpClient();
			String url="http://"+GlobalVars.ipadd+"/admin/values";
			Request request = new Request.Builder().url(url).build();
			// enqueue returns at once and the reply arrives on OkHttp's own thread, so Loading is
			// cleared there. Results are posted back to the UI thread.
			client.newCall(request).enqueue(new okhttp3.Callback() {
				@Override public void onFailure(Call call, IOException e) {GlobalVars.Loading=false;e.printStackTrace();
					editPage.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {DeviceConfigRecieved_Failed();}});}
				@Override public void onResponse(Call call, Response response) throws IOException {GlobalVars.Loading=false;
					if (response.isSuccessful()) {
						final String myResponse = response.body().string();
						editPage.this.runOnUiThread(new Runnable() {
							@Override public void run() {
								DeviceConfigRecieved(myResponse);
                            }});
					}else editPage.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {DeviceConfigRecieved_Failed();}});
				}});
			return null;
		}}

	/**
	 * Posts one form pair, or two when four values are given, with 1-second timeouts. On success
	 * the reply is shown with the first pair appended and FormSubmitted runs. An IOException,
	 * including one raised when the reply is an error status, shows "Not Sent". Loading is cleared
	 * on this thread either way.
	 */
	private class SetDisplayData extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... inputData) {
			GlobalVars.Loading=true;
			try {
				URL url = new URL("http://"+GlobalVars.ipadd+"/display/SetDisplayData");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				// Timeouts are 1 s. On failure the exception is printed and "Not Sent" is shown.
				conn.setConnectTimeout(1000);
				conn.setReadTimeout(1000);
				conn.setRequestProperty("USER-AGENT", "Mozilla/5.0");
				conn.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
				conn.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
				String reqParam = URLEncoder.encode(inputData[0], "UTF-8") + "=" + URLEncoder.encode(inputData[1], "UTF-8");
				if(inputData.length>3) reqParam += "&" + URLEncoder.encode(inputData[2], "UTF-8") + "=" + URLEncoder.encode(inputData[3], "UTF-8");
				wr.writeBytes(reqParam);
				wr.flush();
				wr.close();
				conn.getResponseCode();
				final StringBuilder responseOutput = new StringBuilder();
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = "";
				while ((line = br.readLine()) != null ) {responseOutput.append(line);}
				br.close();
				responseOutput.append("- "+inputData[0]+": "+inputData[1]);
				editPage.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ShowMessage(responseOutput.toString());	FormSubmitted();
					}});
			} catch (MalformedURLException e) {e.printStackTrace();
			} catch (IOException e) {e.printStackTrace();
				editPage.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {ShowMessage("Not Sent- "+inputData[0]);}});}
			GlobalVars.Loading=false;
			return null;
		}}

	/**
	 * GETs the page codes for one name and value pair; a successful reply is shown and passed to
	 * LoadDisplay on the UI thread, while failures and unsuccessful replies only clear Loading.
	 */
	private class GetDisplayData extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... Params) {
			GlobalVars.Loading=true;
			OkHttpClient client = new OkHttpClient();
			String url="http://"+GlobalVars.ipadd+"/display/GetDisplayData?"+Params[0]+"="+Params[1];
			Request request = new Request.Builder()
					.url(url)
					.build();
			client.newCall(request).enqueue(new okhttp3.Callback() {
				@Override public void onFailure(Call call, IOException e) {GlobalVars.Loading=false; e.printStackTrace(); }
				@Override
				public void onResponse(Call call, Response response) throws IOException {GlobalVars.Loading=false;
					if (response.isSuccessful()) {
						final String myResponse = response.body().string();
						editPage.this.runOnUiThread(new Runnable() {
							@Override public void run() {ShowMessage("Recieved Data:"+myResponse);	LoadDisplay(myResponse);									}});
					}
				}
			});
			return null;
		}}
//--------------------------------------------------------------------------------------------------------------
public void DeviceConfigRecieved(String Config){
	// Turns the config into name;value items: '|' becomes ';', ";input" becomes the item break
	// ':', and newlines are dropped. Items from index 15 on are read; "apssid;Disp" sets
	// ConnectedTo to Disp, lifts the touch block, fetches the page and enables settings. A
	// disptype of DispNeo keeps the colour spinner, and any other value removes it from its
	// parent.
	String PageContent=Config.replace('|', ';').replace(";input",":").replace("\n", "");
	String Keys[]=PageContent.split(":");
	String DispType="disptype";int IsCBW=0;
	for(int i=15;i<Keys.length;i++){
		String Key[]=Keys[i].split(";");
		if(Key.length>1){
			if(Key[0].equals("apssid")){
				ConnectedTo=Key[1];
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				ShowMessage("Connection Name: "+ConnectedTo);
				new GetDisplayData().execute("page_num", ""+page_num);
				DisplayConnected=true;
				((TextView)findViewById(R.id.textTitle)).setText(ConnectedTo);
				findViewById(R.id.btn_Setting).setEnabled(true);
			}
			if(Key[0].equals(DispType)){
				if(Key[1].equals("DispNeo"))
					IsCBW=1;
			}
		}
	}
	// A config without an apssid item is treated as a failed connection.
	if(ConnectedTo.isEmpty()){
		DeviceConfigRecieved_Failed();
	}
	if(IsCBW==0 & SpnrColor.getParent()!=null){ShowMessage("Removing Colors");
		((ViewGroup)SpnrColor.getParent()).removeView(SpnrColor);
	}
}
	//DeviceConfigRecieved END
	//When not able to connect Dispay

public void DeviceConfigRecieved_Failed(){
	// Clears the connection so that the next fetch asks for the config again, then disables
	// settings and lets touches through.
	ConnectedTo="";
	DisplayConnected=false;
	ShowMessage("Not Connected to display");
	((TextView)findViewById(R.id.textTitle)).setText("No Display");
	findViewById(R.id.btn_Setting).setEnabled(false);
	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
}
}
