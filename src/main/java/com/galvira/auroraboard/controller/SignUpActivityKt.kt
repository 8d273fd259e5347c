/*
 * Launch helpers; startAuthActivity opens the same sign-up screen as startSignUpActivity.
 */
package com.galvira.auroraboard.controller

import android.content.Context
import android.content.Intent

fun startSignUpActivity(context: Context) {
    context.startActivity(Intent(context, SignUpActivity::class.java))
}

fun startAuthActivity(context: Context) {
    startSignUpActivity(context)
}
