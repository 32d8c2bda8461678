/*
 * Implements LicensingBackend.ILicValidator by handing each of its three calls to one method of
 * the Q instance given to the constructor, passing the whitelist in and returning the license
 * unchanged.
 */
package scanserver.licensing;

import java.util.Set;

import scancommon.licensing.License;

/*pp*/class LicensingBackend$1 implements LicensingBackend.ILicValidator {		
		final Q licenseFactory;
		
		/*pp*/LicensingBackend$1(final Q licenseFactory) {
			this.licenseFactory = licenseFactory;
		}
		@Override
		public  void validateMacAddress(final Set<String> whiteList) 
				throws LicenseException {
			licenseFactory.U(whiteList);	
		}
		
		
		@Override
		public void checkExpiration() throws LicenseException {
			licenseFactory.K();	
		}

		@Override
		public License getLicense() {
			return licenseFactory.J();
		}
	}
