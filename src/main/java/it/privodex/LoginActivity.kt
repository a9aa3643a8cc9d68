package it.privodex

import androidx.appcompat.app.AppCompatActivity

/**
 * The login screen that MainActivity.navigateToLogin hands its extras to.
 */
class LoginActivity : AppCompatActivity()
