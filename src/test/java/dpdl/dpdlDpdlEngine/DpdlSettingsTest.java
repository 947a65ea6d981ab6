package dpdl.dpdlDpdlEngine;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

public class DpdlSettingsTest
{
	@Test
	public void shippedConfigValueReachesSettings() throws Exception
	{
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(DpdlSettings.DPDL_CONFIG)) {
			p.load(in);
		}
		DpdlSettings.MAX_RS = -1;
		DpdlSettings.reloadConfig();
		assertEquals(Integer.parseInt(p.getProperty("MAX_RS")), DpdlSettings.MAX_RS);
	}
}
