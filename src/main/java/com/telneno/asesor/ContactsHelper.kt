package com.telneno.asesor

import android.content.ContentProviderOperation
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

// Guarda clientes en la agenda del teléfono.
object ContactsHelper {
    // Por qué falló el último guardado; null si funcionó.
    var ultimoError: String? = null
        private set

    // One batch: the raw contact (no account, so it stays on the phone), its name and its phone.
    fun guardarContacto(context: Context, nombre: String, telefono: String): Boolean = try {
        val ops = arrayListOf(
            ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build(),
            ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, nombre).build(),
            ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, telefono)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build(),
        )
        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        ultimoError = null
        true
    } catch (e: Exception) {
        ultimoError = e.message ?: e.javaClass.simpleName
        false
    }
}
