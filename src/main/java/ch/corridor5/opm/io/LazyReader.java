package ch.corridor5.opm.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
   A reader that drops all characters except line breaks up to the
   first &lt; character and removes repeated \r or \n characters.
*/
public class LazyReader extends FilterReader {

	/**
	 * These flags persist across read calls, so filtering continues correctly over chunk
	 * boundaries.
	 */
	private boolean afterNewLine=false;
	private boolean afterCarriageReturn=false;
	private boolean startTagFound=false;
	
  public LazyReader(Reader in) 
  {
    super(in);
  }

  /**
     Reads characters into a portion of an array, skipping everything except
     line breaks up to the first '&lt;' and dropping repeated \r or \n.
     Reads again while a chunk yields no characters.
  */
  public int read(char[] buf, int off, int len)
                 throws IOException 
  {
  	int dstOffset = 0;
  	int read=0;
  	int srcOffset=off;
  	// Reads again whenever a chunk yields no kept characters, so the method returns -1 only at the
  	// end of the underlying stream and never returns 0.
  	for (;read==0;read=dstOffset-srcOffset)
  	{
  		read=in.read(buf,off,len);
	  	if (read==-1) 
	  		return -1;
	  	
	  	dstOffset=srcOffset;
	  	
	  	for (int i=srcOffset;i<srcOffset+read;i++)
	  	{
	  		char c=buf[i];
		  	// After one \r, further \r characters are dropped until a kept non-break character
		  	// follows; \n works the same way. Before the first '<' the flags never reset, so "
		  	// \r\n\r\n<gpx" becomes "\r\n<gpx".
		  	if (c=='\r')
		  	{
		  		if (!afterNewLine)
		  		{
		  			buf[dstOffset++]=buf[i];
		  			afterNewLine=true;
		  		}
		  	}
		  	else if (c=='\n')
		  	{
		  		if (!afterCarriageReturn)
		  		{
		  			buf[dstOffset++]=buf[i];
		  			afterCarriageReturn=true;
		  		}
		  	}
		  	else if (c=='<' && !startTagFound)
		  	{
		  		buf[dstOffset++]=c;
		  		startTagFound=true;
		  	}
		  	else if (startTagFound)
		  	{
			  	buf[dstOffset++]=c;
			  	afterCarriageReturn=false;
	  			afterNewLine=false;
		  	}
  		}
  	}
  	return read;
  }
  
  /**
   * Delegates to the array read, so single reads follow the same filtering.
   */
  public int read() throws IOException 
  {
  	char[] buf = new char[1];
  	int r = read(buf,0,1);
  	if (r!=-1) return buf[0];
  	else return -1;
  }
}
