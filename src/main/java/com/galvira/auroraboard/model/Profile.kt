/*
 * Immutable user profile whose optional parts (logbook, circuits, gym, walls, social counts) are
 * null when they were not supplied, while the two follow states are never null and default to
 * NONE. Instances are built by profileFromJSONData or by the short constructor, and are never
 * changed in place. A follow state changes by copying the whole profile through one of the newWith
 * methods, which keeps every other field. The class implements ProfileItem, ExploreResult,
 * FeedEvent and Serializable, and createdAt overrides a property declared by one of those
 * interfaces.
 */
package com.galvira.auroraboard.model

import java.io.Serializable

// Class representing a user profile with walls.

class Profile(val id: Int,
              val username: String,
              val name: String?,
              val emailAddress: String?,
              val avatar: String?,
              val isPublic: Boolean?,
              val isVerified: Boolean?,
              override val createdAt: String?,
              val logbook: ProfileLogbook?,
              val circuits: List<ProfileCircuit>?,
              val gym: Gym?,
              val walls: List<Wall>?,
              val social: ProfileSocial?,
              val followeeState: Follow.State,
              val followerState: Follow.State) : ProfileItem, ExploreResult,
                                                 FeedEvent, Serializable {

    /**
     * Builds a bare profile: every nullable field is null and both follow states are NONE, so
     * Profile(7, "x") holds only an id and a username.
     */
    constructor(id: Int, username: String) : this(id, username,
                                                  null, null,
                                                  null, null, null, null,
                                                  null, null, null, null, null,
                                                  Follow.State.NONE, Follow.State.NONE)

    /**
     * Returns a new Profile with only followeeState replaced; the receiver is unchanged, and lists
     * and nested objects are shared by reference rather than copied.
     */
    fun newWithFolloweeState(followeeState: Follow.State): Profile {
        return Profile(this.id, this.username, this.name, this.emailAddress,
                       this.avatar, this.isPublic, this.isVerified, this.createdAt,
                       this.logbook, this.circuits, this.gym, this.walls,
                       this.social, followeeState, this.followerState)
    }

    /**
     * Mirror of newWithFolloweeState: only followerState differs, and all other references are
     * shared with the receiver.
     */
    fun newWithFollowerState(followerState: Follow.State): Profile {
        return Profile(this.id, this.username, this.name, this.emailAddress,
                       this.avatar, this.isPublic, this.isVerified, this.createdAt,
                       this.logbook, this.circuits, this.gym, this.walls,
                       this.social, this.followeeState, followerState)
    }
}
