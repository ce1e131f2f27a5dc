/*
 * An empty abstract AppCompatActivity base that subclasses extend without adding behaviour here.
 */
package gameplay.casinomobile.pwapinlibrary.classes

import androidx.appcompat.app.AppCompatActivity

abstract class PinAwareActivity : AppCompatActivity()
