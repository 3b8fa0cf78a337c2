/*
 * Loads a license file, decodes the license code stored in it, checks that code and writes the
 * file back. A code is valid when its hex form decodes to exactly 20 bytes that equal one of up to
 * a million 20-byte blocks drawn from an ISAAC generator seeded with evalkeys_seed. The file holds
 * a hex string of a Blowfish-encrypted blob made of the encrypted code, its CRC and random
 * padding; readLicense reverses what writeLicense builds. The constructor reads first and then
 * calls setLicense, so a valid file is revalidated and rewritten on every load.
 */
package com.syrorio.utils.gui;

import com.syrorio.utils.HexData;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.crc.CRC32;
import com.syrorio.utils.random.ISAAC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class LicenseGenerator {
  File license_file=null;
  String license="";
  String license_code="";
  boolean keys_set=false;
  String licenseKey = "LICENSE_KEY_PLACEHOLDER";
  int[] evalkeys_seed = new int[]{0,0,0,0};


  public LicenseGenerator(File license_file, String licenseKey, int[] evalkeys_seed) {
    this.license_file = license_file;
    this.licenseKey = licenseKey;
    this.evalkeys_seed = evalkeys_seed;
    try {
      FileInputStream fin = new FileInputStream(license_file);
      license = StreamUtils.readAllAsStringISO88951(fin);
      fin.close();

      // Extract license code from license
      readLicense();
      // Double check that we are valid
      setLicense(license_code);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public boolean isLicensed() {
    return validateLicenseCode(license_code);
  }

	public void setLicense(String code) throws Exception {
		if (!validateLicenseCode(code)) {
		  // The stored code is cleared before throwing, so a rejected code also makes isLicensed
		  // false afterwards.
		  license_code="";
		  throw new Exception("invalid license");
		}

		// It looks good. Write it to the license file.
		license_code=code;
		// Each write builds new random padding, so the file contents change on every save even
		// when the code does not.
		writeLicenseToFile();
	}

  private void writeLicenseToFile() throws Exception {
    writeLicense();
    FileOutputStream fout = new FileOutputStream(license_file);
    fout.write(license.getBytes("ISO-8859-1"));
    fout.flush();
    fout.close();
  }

	private boolean validateLicenseCode(String code) {
		// Check the license
		try {
			   if (code==null) {
			     System.out.println("Invalid license: null key");
			     return false;
			   }
			   if (code.length()==0) {
			     System.out.println("Invalid license: empty key");
			     return false;
			   }
  	   code = code.trim();
  	   ISAAC isaac = new ISAAC();
  	   isaac.init(evalkeys_seed);
  	   byte[] dat= HexData.hexStringToByteArray(code);
  	   byte[] possible = new byte[20];
  	   // The decoded code must be exactly 20 bytes, the size of each generated candidate.
  	   if (dat.length!=possible.length) {
  	     System.out.println("Invalid license: lengths don't match");
  	     return false;
  	   }
  	   // A fresh generator with the same seed gives the same candidate sequence on every call, so
  	   // valid codes are fixed by evalkeys_seed. A code that matches nothing costs the full
  	   // million rounds.
  	   for (int i=0; i<1000000; i++) {
  	     isaac.nextBytes(possible);
           int k=0;
           for (k=0; k<dat.length; k++) {
             if (dat[k]!=possible[k]) {
               break;
             }
           }
           // k reaches dat.length only when no byte differed; any mismatch breaks out early with a
           // smaller k.
           if (k==dat.length) {
             return true;
           }
       }

			System.out.println("Invalid license: key not found");
			return false;
  	 } catch (Throwable t) {
  		 // Any error, such as a malformed hex string, is printed and counted as invalid.
  		 System.out.println("Invalid license: "+t);
  	 }
  	 return false;
  }


  private void writeLicense() throws IOException {
    String lkey = licenseKey;

    Blowfish bfish = new Blowfish();
    bfish.init(lkey);
    byte[] dat = license_code.getBytes("ISO-8859-1");
    byte[] encdat = bfish.encryptOld(dat,0,dat.length);
    byte[] enccrc = CRC32.getCRC(encdat);

    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    StreamUtils.writeBytes(bout, encdat);
    StreamUtils.writeBytes(bout, enccrc);
    byte[] rands = new byte[10000];
    // The padding comes from a time-seeded generator.
    Random random = new Random(System.currentTimeMillis());
    random.nextBytes(rands);
    StreamUtils.writeBytes(bout, rands);
    byte[] all = bout.toByteArray();

    // The cipher is initialised again before the second pass, and readLicense does the same before
    // each decrypt, so the two methods must keep these steps in the same order.
    bfish.init(lkey);
    byte[] encall = bfish.encryptOld(all,0,all.length);

    license = HexData.byteArrayToHexString(encall);
  }

  private void readLicense() throws IOException {
    String lkey = licenseKey;

    Blowfish bfish = new Blowfish();
    byte[] encall = HexData.hexStringToByteArray(license);
    bfish.init(lkey);
    byte[] all = bfish.decryptOld(encall,0);

    ByteArrayInputStream bin = new ByteArrayInputStream(all);
    // The parts are read back in the order writeLicense wrote them: the encrypted code first, then
    // its CRC. The padding that follows is never read.
    byte[] encdat = StreamUtils.readNBytes(bin, 50000);
    byte[] enccrc = StreamUtils.readNBytes(bin, 50000);
    byte[] calccrc = CRC32.getCRC(encdat);

    // A stored CRC that differs from one recomputed over encdat throws an IOException, which the
    // constructor catches and prints.
    for (int i=0; i<enccrc.length; i++) {
      if (enccrc[i]!=calccrc[i]) {
        throw new IOException("CRC failure");
      }
    }

    bfish.init(lkey);
    byte[] dat = bfish.decryptOld(encdat,0);
    license_code = new String(dat,0,dat.length,"ISO-8859-1");
  }

}
