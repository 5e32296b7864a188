/*
 * Checks that an anonymous subclass of AbstractDialApplicationDescription returns, through the
 * LazyStartableDialApplicationDescription getters, the dialId, targetPackage, info and
 * authorizedDomain it was built from; startAction and stopAction are set but not checked.
 */
package com.amazon.whisperlink.platform;

import static org.junit.Assert.assertEquals;

import com.amazon.whisperlink.internal.LazyStartableDialApplicationDescription;

import org.junit.Test;

public class AbstractDialApplicationDescriptionTest {
	@Test
	public void reportsWhatItWasMadeFrom() {
		DialApplicationDescriptionParameters parameters = new DialApplicationDescriptionParameters();
		parameters.dialId = "PartyDial";
		parameters.targetPackage = "com.example.tube";
		parameters.info = "running";
		parameters.authorizedDomain = "example.com";
		parameters.startAction = "start";
		parameters.stopAction = "stop";

		// The empty body compiles, so the abstract class leaves no method to fill in.
		LazyStartableDialApplicationDescription description = new AbstractDialApplicationDescription(parameters) {
		};

		assertEquals("PartyDial", description.getId());
		assertEquals("com.example.tube", description.getApplicationId());
		assertEquals("running", description.getOptionalStatusInfo());
		assertEquals("example.com", description.getAuthorizedDomain());
	}
}
