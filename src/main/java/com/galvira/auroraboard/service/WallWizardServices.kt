/*
 * Holds one shared string map and one sync services object, and builds a single FullBuildWall from
 * the sync services' syncer on the first getBuildWall call; setSyncServices must run before that
 * call, or reading the uninitialised lateinit property throws.
 */
package com.galvira.auroraboard.service

import com.galvira.auroraboard.bizop.BuildWall
import com.galvira.auroraboard.bizop.FullBuildWall

object WallWizardServices {
	//
	// Private properties
	//
	private lateinit var _stringResources: HashMap<String, String>;
	private lateinit var _syncServices: SyncServices;
	private val _buildWall: BuildWall by lazy {
		FullBuildWall(_syncServices.syncer);
	}
	
	//
	// Public properties
	//
	var stringResources: HashMap<String, String>
		get() = _stringResources;
		set(value) {
			_stringResources = value;
		}
	
	//
	// Public methods
	//
	fun setSyncServices(
		syncServices: SyncServices
	) {
		_syncServices = syncServices;
	}
	
	fun getBuildWall(): BuildWall {
		return _buildWall;
	}
}
