package mineRio.Android.GScene.xmas2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Shows, for each item, the Bitmap stored under the first "from" key in the ImageView of
 * layout simple_list_item_icon.
 */
public class IconSimpleAdapter extends SimpleAdapter
{
	public IconSimpleAdapter(Context context,String[] from,List<? extends Map<String,?>> data)
	{
		super(context,data,R.layout.simple_list_item_icon,from,new int[] { R.id.simple_list_item_icon_iv });
		
		setViewBinder(new ViewBinder()
		{
			public boolean setViewValue(View view,Object data,String textRepresentation)
			{
				((ImageView)view).setImageBitmap((Bitmap)data);
				return true;
			}
		});
	}
}
