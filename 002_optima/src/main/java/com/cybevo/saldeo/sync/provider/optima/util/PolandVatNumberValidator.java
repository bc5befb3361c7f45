/*
 * Checks a Polish tax number by its check digit. isValid removes separators and an optional
 * country prefix, insists the rest be digits, then NIP.validateNip requires ten digits, a first
 * digit other than zero and a tenth digit equal to the weighted sum of the first nine modulo 11.
 */
package com.cybevo.saldeo.sync.provider.optima.util;

import com.cybevo.saldeo.sync.provider.optima.model.OptimaCountry;

import org.apache.commons.lang3.StringUtils;

/**
 * Klasa sprawdza poprawnosc numeru vat polskiego na podstawie polskiego sumy kontrlonej NIP
 *
 */
public abstract class PolandVatNumberValidator {

	private static final String countryCode = OptimaCountry.POLAND.getOptimaCountryCode();

	/**
	 * Funkcja sprawdza poprawnosc numeru vat polskiego na podstawie polskiego sumy kontrlonej NIP
	 * @param input NIP
	 * @return true jesli NIP jest poprawny
	 */
	public static boolean isValid(String input){ 
		if(StringUtils.isBlank(input)) return false; 
		
		// Example: " 123-456-32-18 " becomes "1234563218" because hyphens, spaces and underscores
		// are removed and letters upper-cased.
		input = NIP.sanitizeNip(input); 
		String processed; 
		if(StringUtils.startsWithIgnoreCase(input, countryCode)) { 
			//PL11223344 -> 11223344
			processed = input.replaceFirst(countryCode, ""); 
		}else{ 
			//1122332211 -> 1122332211
			processed = input; 
		}
		// Rejects anything left with letters or other characters once the optional prefix is
		// stripped, e.g. a foreign prefix.
		if(!processed.matches("[0-9]+")) return false;
		
		try {
			// The checked value is input with every non-digit removed, which also drops the
			// letters of the prefix.
			NIP.validateNip(sanitizeNipToDigits(input));
			return true;
		} catch (NIPValidationException e) {
			return false;
		} 
	} 
	
	/**
	 * Formatuje numer NIP - usuwa wszystkie znaki niebedace cyframi
	 */
	private static String sanitizeNipToDigits(String rawNip) {
		if(rawNip == null) {
			return null;
		} else {
			String nip = rawNip.replaceAll("\\D","");
			return StringUtils.trimToNull(nip);
		}
	}
	
	/**
	 * Wyjatek zwiazany z walidacja NIP
	 */
	private static class NIPValidationException extends Exception{ 
		private static final long serialVersionUID = 6113021081437703461L;  
	}
	
	private static class NIP { 
		
		/**
		 * Ten digits, optionally each followed by one hyphen, or each by one space; separators
		 * cannot be mixed.
		 */
		public static final String NIP_VALIDATION_REGEXP = "(\\d(\\-)??){10}|(\\d(\\ )??){10}";
		
		private String normalized;

		public NIP(String input) {
			normalized = input.trim()
					.replaceAll("\\-", "") //"343-455-21-23" -> "3434552123"
					.replaceAll(" ", ""); //"343 455 21 23" -> "3434552123"
		} 
		
		public static String validateNip(String input) throws NIPValidationException{ 
			String rawString = StringUtils.trimToNull(input);
			if(rawString == null) throw new NIPValidationException();
			NIP nip = new NIP(rawString);
			if(!isNIP(nip.normalized)) throw new NIPValidationException();
			
			// Worked example for 1234563218: weighted sum 118, 118 mod 11 = 8, matching the last
			// digit. A remainder of 10 can never equal a digit, so such numbers always fail.
			if(nip.countCheckSum() != Integer.valueOf(Character.toString(nip.normalized.charAt(9)))) throw new NIPValidationException();
			if(nip.normalized.charAt(0) == '0') throw new NIPValidationException();
			
			return nip.normalized;
		}

		/**
		 * Liczy sume kontrolna z pierwszych 9 cyfr
		 */
		private int countCheckSum() {
			
			// Weights for digits one to nine; call only after isNIP has confirmed ten digits.
			final int[] coef = new int[]{6,5,7,2,3,4,5,6,7};
			final int[] mults = new int[9];
			
			long sum = 0L;
			
			for(int i = 0; i < coef.length; i++) {
				mults[i] = coef[i] * Integer.valueOf(Character.toString(normalized.charAt(i)));
				sum += mults[i]; 
			}
			
			return (int) (sum%11);
		} 

		private static boolean isNIP(String input){  
			return input.matches(NIP_VALIDATION_REGEXP);  
		}

		public static String sanitizeNip(String input) {
			if(StringUtils.isBlank(input)) { 
				return null;
			}else{ 
				//NIP Numer Identyfikacji Podatnika
				return input.trim()
						.toUpperCase()
						.replaceAll("[\\W\\_]","") //Any non-word character:  [^a-zA-Z_0-9] 
						;
			}
		} 
		
		@Override
		public int hashCode() {
			return normalized.hashCode();
		}

		/**
		 * Two NIPs are equal when their normalized strings match ignoring case.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (this == obj) {
				return true;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}

			NIP other = (NIP) obj;
			if (normalized == null && other.getNormalized() != null) {
				return false;
			}

			return normalized.compareToIgnoreCase(other.getNormalized()) == 0; 
		}

		public String getNormalized() {
			return normalized;
		} 
		
	}

}
