package pelmero.evrevia;

public class FeaturedTab extends PhotoGridActivity{

	@Override
	protected String getPhotoListJSON(String max_pid, int count) {
		return NetworkUtil.listFeaturedPhotos(getApplicationContext(), max_pid, count);
	}

	@Override
	protected boolean updateGridHeight() {
		return false;
	}

	/**
	 * Works only while hosted in EvreviaMain; any other parent fails the cast.
	 */
	@Override
	protected EvreviaMain getRootActivity() {
		return (EvreviaMain)getParent();
	}
	
	
}
