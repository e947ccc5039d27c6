/*
 * Holds one boolean that the two try-set methods change only when it holds the opposite value;
 * they run under the object's lock and report whether they changed it.
 */
package com.ralverio.companionutil;

public final class BooleanFlag {

	private boolean m_Flag;

	final boolean isTrue() {
		return m_Flag == Boolean.valueOf(true);
	}

	final boolean isFalse() {
		return m_Flag == Boolean.valueOf(false);
	}

	/**
	 * Works as a compare-and-set: of several callers racing to set it true, just one gets true
	 * back.
	 */
	final boolean trySetTrue() {
		synchronized (this) {
			if (!m_Flag) {
				m_Flag = true;
				return true;
			}
			return false;
		}
	}

	final boolean trySetFalse() {
		synchronized (this) {
			if (m_Flag) {
				m_Flag = false;
				return true;
			}
			return false;
		}
	}

	// toString
	@Override
	public final String toString() {
		if(isTrue()){
			return "True";
		}else{
			return "False";
		}

	}

}
