/*
 * Holds an effect's id, name and pack; only the constructor sets them, and isFree is derived from
 * pack.
 */
package pelmero.actionsnap.base.model;

/**
 * A null pack marks a free effect.
 */
public class PhototEffect {

	private int id;
	private String name;
	private String pack;
	
	public PhototEffect(int id, String name, String pack) {
		this.id = id;
		this.name = name;
		this.pack = pack;
	}
	
	public String getName() {
		return name;
	}
	
	public int getId() {
		return id;
	}
	
	public String getPack() {
		return pack;
	}
	
	/**
	 * Any non-null pack, whatever its text, counts as not free.
	 */
	public boolean isFree() {
		return pack == null;
	}

}
