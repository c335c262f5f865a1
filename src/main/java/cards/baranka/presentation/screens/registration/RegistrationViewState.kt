/*
 * Screen state holding a HashSet of URIs, so duplicate URIs are stored once; it starts empty.
 */
package cards.baranka.presentation.screens.registration

import android.net.Uri
import java.util.HashSet

data class RegistrationViewState(
    val uris: HashSet<Uri> = HashSet()
)
