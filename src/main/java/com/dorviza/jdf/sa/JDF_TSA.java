package com.dorviza.jdf.sa;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.dorviza.jdf.core.JDF_TFW;

import java.util.ArrayList;
import java.util.Date;

/**
 * Standalone launcher for the JDF framework service.
 *
 */

class JDF_TSA {
	// variables
	private static JDF_TFW sFW;

	private JDF_TSA() { /* nothing here */ }
	
	public static void main(String[] args) throws Exception {
		System.out.println( "JDF_TSA (4.0.1):Started:" + (new Date()) );

		args = PropertyCatcher.CatchProperties(args);

		// we need a FW
		BGM_TClient.SetClientIdentification("JDF-SA");
		sFW = JDF_TFW.Initialize(args);

		// check the config files
		ArrayList myCfg = sFW.GetConfigFiles();
		// At least two config files are required; with fewer the service refuses to start and main
		// ends with an exception.
		if( myCfg.size() < 2) {
			System.out.println("Please configure the JDFP service.");
			System.out.println("The JDFP service is stopped.");
			throw new Exception("Please configure the JDFP service first.");
		}
		
		// Run it
		sFW.Start();
		sFW.WaitUntilDone();
		// Exits explicitly once the framework is done, so the launcher ends even if other threads
		// are still alive.
		System.exit(0);

	}

	// to stop this service
	public static void StopIt(String[] pArgs) {
		System.out.println("JDF_TSA:Stopped:" + (new Date()) );
		// Assumes main has already set sFW; called before that, this fails on a null reference.
		sFW.Stop();
		sFW.WaitUntilDone();
	}

}

/* EOF */
