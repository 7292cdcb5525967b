/*
 * Immutable description of a photo layout grid: an id, a name, column and row counts, and an
 * optional pack name.
 */
package pelmero.actionsnap.base.model;

public class PhotoLayout {

	private int id;
	private String name;
	private String pack;
	private int col;
	private int row;
	
	public PhotoLayout(int id, String name, String pack, int col, int row) {
		this.id = id;
		this.name = name;
		this.pack = pack;
		this.col = col;
		this.row = row;
	}
	
	public PhotoLayout(int id, String name, int col, int row) {
		this(id, name, null, col, row);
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
	 * A null pack, as the four-argument constructor sets, marks the layout as free.
	 */
	public boolean isFree() {
		return pack == null;
	}
	
	public int getCol() {
		return col;
	}
	
	public int getRow() {
		return row;
	}

}
