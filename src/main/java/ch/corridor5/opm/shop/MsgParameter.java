/*
 * Holds an image URL together with the ImageView meant to display it; clear() drops both
 * references.
 */
package ch.corridor5.opm.shop;

import android.widget.ImageView;

import java.net.URL;

class MsgParameter {
	public URL imageUrl=null;
	public ImageView imageView=null;
	
	public MsgParameter(URL url,ImageView view) {
		this.imageUrl=url;
		this.imageView=view;
	};

	public void clear() {
		this.imageUrl=null;
		this.imageView=null;
	}
}
