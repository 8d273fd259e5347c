/*
 * Builds the app's object graph once, when the process starts. It opens the local SQLite database,
 * creates the photo album and the HTTP request objects behind the API server, wires the sync
 * pipeline into a started Syncer, and starts the Bluetooth service. It then hands these objects to
 * the singleton service objects. Order matters: the database file is prepared before it is opened,
 * the API server exists before the sync pieces that take it, and AllServices.init runs last, after
 * every other service has been given its collaborators.
 */
package com.galvira.auroraboard.app

import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.database.sqlite.SQLiteDatabase
import com.galvira.auroraboard.R
import com.galvira.auroraboard.bizop.RemoteSync
import com.galvira.auroraboard.bizop.StdSync
import com.galvira.auroraboard.bizop.Sync
import com.galvira.auroraboard.bizop.SyncRequestBodyFactory
import com.galvira.auroraboard.bizop.SyncResponseBodyFactory
import com.galvira.auroraboard.local.BluetoothService
import com.galvira.auroraboard.local.InternalPhotoAlbum
import com.galvira.auroraboard.local.PhotoAlbum
import com.galvira.auroraboard.local.StdBluetoothService
import com.galvira.auroraboard.net.APIServer
import com.galvira.auroraboard.net.DeleteRequest
import com.galvira.auroraboard.net.GetImageRequest
import com.galvira.auroraboard.net.PostRequest
import com.galvira.auroraboard.net.PutRequest
import com.galvira.auroraboard.net.StdAPIServer
import com.galvira.auroraboard.net.StdDeleteRequest
import com.galvira.auroraboard.net.StdGetImageRequest
import com.galvira.auroraboard.net.StdPostRequest
import com.galvira.auroraboard.net.StdPutRequest
import com.galvira.auroraboard.remote.CentralServerSync
import com.galvira.auroraboard.remote.CentralServerSyncRequestBodyFactory
import com.galvira.auroraboard.remote.CentralServerSyncResponseBodyFactory
import com.galvira.auroraboard.service.AllServices
import com.galvira.auroraboard.service.BluetoothServiceLocator
import com.galvira.auroraboard.service.ClimbDrawingServices
import com.galvira.auroraboard.service.ClimbsServices
import com.galvira.auroraboard.service.ExhibitLogger
import com.galvira.auroraboard.service.HomeServices
import com.galvira.auroraboard.service.SettingsServices
import com.galvira.auroraboard.service.SignUpInServices
import com.galvira.auroraboard.service.SyncServices
import com.galvira.auroraboard.service.Syncer
import com.galvira.auroraboard.service.ViewModelCache
import com.galvira.auroraboard.service.WallWizardServices
import com.galvira.auroraboard.util.DatabaseFileProcs
import java.io.File

class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        // Any null result from preparing the file stops startup with an exception, so the database
        // is never opened on a missing path. The name, number and extension are passed through
        // unchanged.
        val databaseFile : File = DatabaseFileProcs.createOrUpgradeDatabaseFile(
            applicationContext,
            "db",
            189,
            "sqlite3"
        ) ?: throw NullPointerException("After creating or updating the database file, the application database file is still null.")
        // Flags 0 is SQLiteDatabase.OPEN_READWRITE without CREATE_IF_NECESSARY. Opening therefore
        // depends on the file prepared just above already existing.
        val database : SQLiteDatabase = SQLiteDatabase.openDatabase(
            databaseFile.absolutePath,
            null,
            0
        ) ?: throw NullPointerException("After opening, the database is still null.")
        val assets : AssetManager = applicationContext.assets
        val filesDirectory : File = applicationContext.filesDir
        // Used both by StdSync, which stores downloaded images in it, and by ClimbDrawingServices,
        // so images fetched during sync are available through the same album instance.
        val localPhotoAlbum : PhotoAlbum = InternalPhotoAlbum(
            assets,
            filesDirectory,
            "img"
        )
        // Read from resources so the host can differ per build. It goes to StdAPIServer with the
        // "https" scheme and to AllServices.init.
        val centralServerDomainName : String = getString(R.string.api_host)
        val centralServerPathSegment1 : String = "img"
        val postRequest : PostRequest = StdPostRequest()
        val putRequest : PutRequest = StdPutRequest()
        val deleteRequest : DeleteRequest = StdDeleteRequest()
        val getImageRequest : GetImageRequest = StdGetImageRequest()
        // One server object is shared by CentralServerSync, StdSync and AllServices. All network
        // traffic built here therefore goes through these four request objects.
        val apiServer : APIServer = StdAPIServer(
            "https",
            centralServerDomainName,
            centralServerPathSegment1,
            postRequest,
            putRequest,
            deleteRequest,
            getImageRequest
        )
        val syncRequestBodyFactory : SyncRequestBodyFactory = CentralServerSyncRequestBodyFactory()
        val syncResponseBodyFactory : SyncResponseBodyFactory = CentralServerSyncResponseBodyFactory()
        // The response factory goes to the remote side, which receives the server's reply. The
        // request factory goes to StdSync, which builds the outgoing body.
        val remoteSync : RemoteSync = CentralServerSync(apiServer, syncResponseBodyFactory)
        val sync : Sync = StdSync(syncRequestBodyFactory,remoteSync,localPhotoAlbum,apiServer)
        val syncer = Syncer(sync)
        // The syncer is started before any service is given it.
        syncer.start()
        val syncServices : SyncServices = SyncServices
        syncServices.setSyncer(syncer)
        // Keys are the resource names themselves. The same map instance goes to SignUpInServices,
        // WallWizardServices and AllServices, and each looks messages up by these keys.
        val strings : HashMap<String,String> = hashMapOf(
            Pair("username_required",getString(R.string.username_required)),
            Pair("username_too_long",getString(R.string.username_too_long)),
            Pair("username_invalid_characters",getString(R.string.username_invalid_characters)),
            Pair("username_cannot_start_with_period",getString(R.string.username_cannot_start_with_period)),
            Pair("username_cannot_end_with_period",getString(R.string.username_cannot_end_with_period)),
            Pair("username_taken",getString(R.string.username_taken)),
            Pair("username_unknown",getString(R.string.username_unknown)),
            Pair("email_address_required", getString(R.string.email_address_required)),
            Pair("email_address_too_long", getString(R.string.email_address_too_long)),
            Pair("email_address_invalid", getString(R.string.email_address_invalid)),
            Pair("password_required",getString(R.string.password_required)),
            Pair("password_too_short",getString(R.string.password_too_short)),
            Pair("password_too_long",getString(R.string.password_too_long)),
            Pair("password_incorrect",getString(R.string.password_incorrect)),
            Pair("synchronization_failed",getString(R.string.synchronization_failed)),
            Pair("wall_name_required",getString(R.string.wall_name_required)),
            Pair("comment_too_long",getString(R.string.comment_too_long))
        )
        // Parsed as a base-10 integer. A resource value that is not a decimal number throws
        // NumberFormatException here and aborts onCreate.
        val pixelsPerHold : Int = getString(R.string.pixels_per_hold).toInt(radix = 10)
        val ledKitNameSubstring : String = getString(R.string.led_kit_name_substring)
        val ledsPerHold : Int = resources.getInteger(R.integer.leds_per_hold)
        // Takes the pixel count, LED count and name substring from resources. It is started before
        // being registered with the locator that SettingsServices and ClimbsServices receive.
        val bluetoothService : BluetoothService = StdBluetoothService(pixelsPerHold,ledKitNameSubstring,ledsPerHold)
        bluetoothService.start()
        val bluetoothServiceLocator : BluetoothServiceLocator = BluetoothServiceLocator
        bluetoothServiceLocator.setBlueToothService(bluetoothService)
        SignUpInServices.setStringResources(strings)
        SignUpInServices.setSyncServices(syncServices)
        HomeServices.setSyncServices(syncServices)
        SettingsServices.setBluetoothServiceLocator(bluetoothServiceLocator)
        WallWizardServices.stringResources = strings
        WallWizardServices.setSyncServices(syncServices)
        val viewModelCache : ViewModelCache = ViewModelCache
        ClimbsServices.setSyncServices(syncServices)
        ClimbsServices.setViewModelCache(viewModelCache)
        ClimbsServices.setBluetoothServiceLocator(bluetoothServiceLocator)
        ClimbDrawingServices.setPhotoAlbum(localPhotoAlbum)
        val allServices : AllServices = AllServices
        // MODE_PRIVATE keeps this preferences file readable only by this app.
        val sharedPreferences : SharedPreferences = getSharedPreferences(
            "aurora_board_app",
            Context.MODE_PRIVATE
        )
        // Runs last, so every collaborator passed here, and every service configured above, is
        // already set up.
        allServices.init(
            strings,
            sharedPreferences,
            centralServerDomainName,
            apiServer,
            syncServices,
            database,
            bluetoothService,
            ExhibitLogger()
        )
    }
}
