/*
 * Shows each photo's thumbnail from the image cache in a grid cell. When given a handler, it
 * messages that handler as the last cell is drawn, so the owner can load another page. It reads
 * the owner's list directly, so the owner must call notifyDataSetChanged after changing it.
 */
package pelmero.evrevia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

import pelmero.evrevia.model.EvreviaPhoto;

public class PhotoListAdapter extends BaseAdapter {
	private static final String TAG = "PhotoListAdapter";
	private List<EvreviaPhoto> mList;
	private Activity mActivity;
	private Handler mUiHandler;
	
	public PhotoListAdapter(Activity activity,List<EvreviaPhoto> list,Handler uiHandler) {
		super();
		mActivity = activity;
		mList = list;
		mUiHandler = uiHandler;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	public List<EvreviaPhoto> getList(){
		return mList;
	}
	@Override
	public Object getItem(int position) {
		// Items and ids are unused; callers index the list by position themselves.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup par) {
		
		// reaching the last item asks the owner to load more
		if(position==mList.size()-1 && mUiHandler!=null){
			mUiHandler.sendEmptyMessage(0);
		}
		View rootView;
		// A view passed back by the grid is reused instead of being inflated again.
		if(convertView==null){
			rootView = View.inflate(mActivity, R.layout.evrevia_grid_item, null);
		} else {
			rootView = convertView;
		}
		ImageView iv = (ImageView)rootView.findViewById(R.id.imageViewItem);
		// Cleared first, so a recycled view whose load throws shows no other photo's bitmap.
		iv.setImageBitmap(null);
		try {
			String url = mList.get(position).getThumb().getUrl();
			Bitmap b = GlobalResources.getCachedImage(url,mActivity);
			iv.setImageBitmap(b);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return rootView;
	}

}
