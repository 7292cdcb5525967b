/*
 * Photo grid of the current user's uploaded photos, hosted in a ProfileTab under EvreviaMain; its
 * casts throw under any other parent.
 */
package pelmero.evrevia;

public class ProfilePhotoTab extends PhotoGridActivity {
	private static final String TAG = "ProfilePhotoTab";

	@Override
	protected String getPhotoListJSON(String max_pid,int limit){
		return NetworkUtil.listUploadedPhotos(getApplicationContext(), max_pid, limit);
	}
	@Override
	protected EvreviaMain getRootActivity() {
		return (EvreviaMain)getParent().getParent();
	}
	
	@Override
	protected ProfileTab getProfileTab() {
		return (ProfileTab)getParent();
	}
}
