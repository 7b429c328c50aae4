/*
 * Keeps an 80-column, 16-row background image in BGBuff as R, G, B channel values and fills it
 * from numeric background codes. SetCurrBGCode selects a code and loads its frame count.
 * SetBGBuffCode paints one column with a solid color, a cycled color, or the next frame of a
 * pattern table. ScrollBGBuff shifts every column left and refills the last column, so repeated
 * calls move the pattern across; the HOR and VER overloads paint fixed stripes instead.
 */
package com.bravimex;

import android.graphics.Color;

public class BGBuffCode
{
	/**
	 * Frame count of the selected pattern table, taken from element 0 of its Data; BG_FrameIndex
	 * wraps back to 0 when it reaches this value.
	 */
	public int Datalen;
	public int BufferWidth= 80;
	public int BufferIndex= 79;
    public int ScreenWidth=64;

    //Standard color							
	public int RED=0xff;
	public int GREEN=0xff00;
	public int BLUE=0xff0000;
	public int YELLOW=0xffff;
	public int PURPLE=0xff00ff;                         
	public int CYAN =0xffff00;  
	public int WHITE=0xffffff;
	public int HYELLOW=0xaaaa;
	public int HPURPLE=0xaa00aa;
	public int HCYAN =0xaaaa00;                          
    public int QWHITE=0x555555;	
	
	/**
	 * Codes 230 to 235 are solid colors, 236 cycles among them, and codes from 237 up read frames
	 * from pattern tables.
	 */
	public int BGCodeStart=230;
	public int BGDataStart=237;
	public int BGCodeEnd=249;
	public int BG_Red=230;
	public int BG_Green=231;
	public int BG_Blue=232;
	public int BG_Cyan=233;
	public int BG_Yellow=234;
	public int BG_Purple=235;
	public int BG_Random=236;
	
	public int BG_Rainbow=237;
	public int BG_Diamond=238;
	public int BG_Spirel=239;
	public int BG_Slant=240;
	public int BG_daimond4=241;
	public int BG_Flag=242;
	public int BG_HorFour=243;
	public int BG_TriZig=244;

					
	public int BG_FrameIndex=0;					
	public int BGCode=0;
	public int RandomBGCode=BGCodeStart;
	/**
	 * Set when the code changes and cleared once BG_Random advances, so the cycled color steps at
	 * most once per change.
	 */
	public boolean newletter=false;	                
	public int [] BGBuff;
	
	public BGBuffCode()
	{
		// 80 columns times 16 rows times 3 channels gives 3840 ints, stored column by column.
		BGBuff = new int [BufferWidth*16*3];                            
		
	}
	
	void SetCurrBGCode(int newBGCode)
	{
	 
	 	// Returning on an unchanged code keeps the frame position and newletter from being reset.
	 	if(BGCode==newBGCode)
	 		return;
	 	
	 	BGCode=newBGCode;
	 	BG_FrameIndex=0;
        newletter=true;
        
        // Pattern tables hold their frame count in element 0, with frames from element 1; a code
        // without a table leaves Datalen unchanged.
        if(BGCode==BG_Rainbow)
        	Datalen=BGBuff_Rainbow.Data[0];
	 	else if(BGCode==BG_Diamond)
        	Datalen=BGBuff_Diamond.Data[0]; 
        else if(BGCode==BG_Spirel)
        	Datalen=BGBuff_Spirel.Data[0]; 
        else if(BGCode==BG_Slant)
        	Datalen=BGBuff_Slant.Data[0]; 
        else if(BGCode==BG_daimond4)
        	Datalen=BGBuff_daimond4.Data[0]; 
        else if(BGCode==BG_Flag)
        	Datalen=BGBuff_Flag.Data[0]; 
        else if(BGCode==BG_HorFour)
        	Datalen=BGBuff_HorFour.Data[0];
        else if(BGCode==BG_TriZig)
        	Datalen=BGBuff_TriZig.Data[0];
	}

	public int GetBuffPixel(int [] Buff, int col, int row)
	{
	    // Pixel (col,row) starts at (col*16+row)*3; col 2, row 5 starts at index 111.
	    return Color.rgb(Buff[(col*16+row)*3],Buff[(col*16+row)*3+1],Buff[(col*16+row)*3+2]);
	}
	
	public void SetBuffPixel(int []Buff, int col, int row, int color)
	{
	    Buff[(col*16+row)*3]=(color&0xFF);
	    Buff[(col*16+row)*3+1]=(color>>8)&0xff;
	    Buff[(col*16+row)*3+2]=(color>>16)&0xff;
	}
	
	public void SetBuffCol(int [] Buff, int col, int color)
	{
	    for(int i=0; i<16; i++)
	        SetBuffPixel(Buff, col, i, color);
	}
	
	public void SetBGBuffCode(int col, int code)
	{
	    int R=0,G=0,B=0;
	    int srcIndex;
	    
         if(code==BG_Random)
         {
            if(newletter==true)
            {
              // Starting from 230, the first step gives 231 (green); reaching 236 wraps back to
              // 230, so only solid codes are used.
              RandomBGCode++;
              if(RandomBGCode>=BG_Random)
            	  RandomBGCode=BGCodeStart;

              newletter=false;
            }
          code= RandomBGCode;
         }

	    if(code==BG_Red) 
	        SetBuffCol(BGBuff, col, RED);
	    else if(code==BG_Green)
	        SetBuffCol(BGBuff,col, GREEN);
	    else if(code==BG_Blue)
	        SetBuffCol(BGBuff,col,BLUE);
	    else if(code==BG_Cyan)
	        SetBuffCol(BGBuff,col,CYAN);
	    else if(code==BG_Yellow)
	        SetBuffCol(BGBuff,col,YELLOW);
	    else if(code==BG_Purple)
	        SetBuffCol(BGBuff,col,PURPLE);
	    else if (code >=BGDataStart)
	    {
        
            // The index advances before reading, so after a code change the first frame drawn is
            // frame 1; with Datalen 4 frames go 1, 2, 3, 0.
            BG_FrameIndex++;
            if(BG_FrameIndex>=Datalen)
        	  BG_FrameIndex=0;
            
            // Each frame is 48 ints, 16 rows of three channels, after the leading count; frame 1
            // starts at element 49.
            srcIndex=BG_FrameIndex*48+1;
	       
	       for (int row=0; row < 16; row++ )
	       {
              // For a code at or above 237 with no matching table, R, G and B stay 0 and the
              // column is painted black.
              if(code==BG_Rainbow)
              {
                 R=BGBuff_Rainbow.Data[srcIndex++];
                 G=BGBuff_Rainbow.Data[srcIndex++];
                 B=BGBuff_Rainbow.Data[srcIndex++];
              }
              else if (code==BG_Diamond)
              {
                 R=BGBuff_Diamond.Data[srcIndex++];
                 G=BGBuff_Diamond.Data[srcIndex++];
                 B=BGBuff_Diamond.Data[srcIndex++];
              }
             else if (code==BG_Spirel)
             {
                 R=BGBuff_Spirel.Data[srcIndex++];
                 G=BGBuff_Spirel.Data[srcIndex++];
                 B=BGBuff_Spirel.Data[srcIndex++];
              }
             else if (code==BG_Slant)
             {
                 R=BGBuff_Slant.Data[srcIndex++];
                 G=BGBuff_Slant.Data[srcIndex++];
                 B=BGBuff_Slant.Data[srcIndex++];
              }

            else if (code==BG_daimond4)
            {
                 R=BGBuff_daimond4.Data[srcIndex++];
                 G=BGBuff_daimond4.Data[srcIndex++];
                 B=BGBuff_daimond4.Data[srcIndex++];
              }
             else if (code==BG_Flag)
             {
                 R=BGBuff_Flag.Data[srcIndex++];
                 G=BGBuff_Flag.Data[srcIndex++];
                 B=BGBuff_Flag.Data[srcIndex++];
              }
       
            else if (code==BG_HorFour)
            {
                 R=BGBuff_HorFour.Data[srcIndex++];
                 G=BGBuff_HorFour.Data[srcIndex++];
                 B=BGBuff_HorFour.Data[srcIndex++];
              }
         

           else if (code==BG_TriZig)
           {
                 R=BGBuff_TriZig.Data[srcIndex++];
                 G=BGBuff_TriZig.Data[srcIndex++];
                 B=BGBuff_TriZig.Data[srcIndex++];
	       }
	    
            int BGColor=B<<16|G<<8|R;
	           SetBuffPixel(BGBuff,col, row, BGColor);
	        }
	    }
	}

	public void ScrollBGBuff()
	{
      for (int row=0; row < 16; row++)
      {
          // Ascending columns read column col+1 before it is overwritten, so no temporary copy is
          // needed.
          for(int col=0; col < BufferIndex; col++)
          {
        	// copy the raw R,G,B entries so the stored channel order is kept
        	int dst=(col*16+row)*3;
        	int src=((col+1)*16+row)*3;
        	BGBuff[dst]=BGBuff[src];
        	BGBuff[dst+1]=BGBuff[src+1];
        	BGBuff[dst+2]=BGBuff[src+2];
          }
      }
      
        // Refilling with the current code also advances the pattern frame or the cycled color.
        SetBGBuffCode(BufferIndex, BGCode);
	}

 public void SetBGBuffHOR(int topcolor, int bottomcolor)
    {
      // Only the first 64 columns are painted; columns 64 to 79 keep their contents.
      for(int col=0; col<ScreenWidth; col++)
      { 
        for( int row=0; row<8; row++)
        {
            SetBuffPixel(BGBuff, col, row, topcolor);
        }
        for( int row=8; row < 16; row++)
        {
            SetBuffPixel(BGBuff, col, row, bottomcolor);
        }
      }
    }

    
    public void SetBGBuffHOR(int topcolor, int middlecolor, int bottomcolor)
    {
    	// Writes in storage order rather than through SetBuffPixel, so it depends on the 16-row
    	// column-by-column layout.
    	int Index=0;
    	
      for (int col=0; col<ScreenWidth; col++)
      {
          // Rows split 5, 6, 5: top 0 to 4, middle 5 to 10, bottom 11 to 15.
          for( int row=0; row<5; row++)
          {
        	  BGBuff[Index++] = (topcolor & 0xFF);
        	  BGBuff[Index++] = (topcolor >> 8) & 0xff;
        	  BGBuff[Index++] = (topcolor >> 16) & 0xff;
          }
           
          for( int row=5; row < 11; row++)
          {
        	  BGBuff[Index++] = (middlecolor & 0xFF);
        	  BGBuff[Index++] = (middlecolor >> 8) & 0xff;
        	  BGBuff[Index++] = (middlecolor >> 16) & 0xff;
          }

          for( int row=11; row < 16; row++)
          {
        	  BGBuff[Index++] = (bottomcolor & 0xFF);
        	  BGBuff[Index++] = (bottomcolor >> 8) & 0xff;
        	  BGBuff[Index++] = (bottomcolor >> 16) & 0xff;
          }  
      }
    }

    
 public void SetBGBuffVER(int leftcolor, int rightcolor)
    {
      for( int row=0; row<16; row++)
      {  
        for(int col=0; col < ScreenWidth/2; col++)
        {
            SetBuffPixel(BGBuff, col,row, leftcolor);
        }
        for(int col=ScreenWidth/2; col < ScreenWidth; col++)
        {
            SetBuffPixel(BGBuff, col,row, rightcolor);
        }
      }
    }

    
    public void SetBGBuffVER(int leftcolor, int middlecolor, int rightcolor)
    {
      for( int row=0; row<16; row++)
      {
        // Integer division gives 21 and 42, so the thirds are columns 0 to 20, 21 to 41 and 42 to
        // 63.
        for(int col=0; col < ScreenWidth/3; col++)
        {
            SetBuffPixel(BGBuff, col,row, leftcolor);
        }
        for(int col=ScreenWidth/3; col < ScreenWidth*2/3; col++)
        {
            SetBuffPixel(BGBuff, col,row, middlecolor);
        }
        for(int col=ScreenWidth*2/3; col < ScreenWidth; col++)
        {
            SetBuffPixel(BGBuff, col,row, rightcolor);
        }
      }
    }	
}
