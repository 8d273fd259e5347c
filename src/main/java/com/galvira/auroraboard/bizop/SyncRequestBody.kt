/*
 * Marker type for the body sent to the server during sync.
 */
package com.galvira.auroraboard.bizop

interface SyncRequestBody
