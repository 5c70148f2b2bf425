/*
 * Stand-in for the KALKAN crypto provider library, which cannot be had: see README.md.
 */
package kz.gov.quaberex.kalkan;

/**
 * Key storages: files (PKCS12, JKS) and tokens. The name is the key store type.
 */
public enum Storage {
	PKCS12(false), JKS(false), KAZTOKEN(true), JACARTA(true), KZIDCARD(true), ETOKEN_72K(true);

	private final boolean token;

	Storage(boolean token) {
		this.token = token;
	}

	public String getName() {
		return name();
	}

	public boolean isToken() {
		return token;
	}

	/** Returns the storage of that name, or null for an unknown name. */
	public static Storage get(String name) {
		for (Storage storage : values()) {
			if (storage.name().equals(name)) {
				return storage;
			}
		}
		return null;
	}
}
