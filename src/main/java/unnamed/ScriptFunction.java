package unnamed;

/**
 * Represents a function in a script and the state linked to it.
 */
class ScriptFunction {
	DataPack owner;
	int offset;
	short index;
	short startOffset;
	short endOffset;

	/**
	 * Registers itself in owner.entries at index and takes its offset from owner.indices.
	 * index must be in range for both arrays.
	 */
	ScriptFunction(DataPack owner, short index, short startOffset, short endOffset) {
		this.owner = owner;
		this.index = index;
		this.owner.entries[this.index] = this;
		this.offset = owner.indices[index];
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/**
	 * Builds a label such as "name.<function 3>".
	 */
	public String describe() {
		return new StringBuffer().append(owner.name).append(".<function ").append(index).append(">").toString();
	}
}
