/*
 * Photo grid of the photos the current user liked, hosted in a ProfileTab under EvreviaMain.
 */
package pelmero.evrevia;

public class ProfileLikesTab extends PhotoGridActivity {
	@Override
	protected String getPhotoListJSON(String max_pid,int limit){
		return NetworkUtil.listLikedPhotos(getApplicationContext(), max_pid, limit);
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
