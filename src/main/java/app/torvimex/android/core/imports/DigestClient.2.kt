package app.torvimex.android.core.imports

import app.torvimex.android.core.L

/**
 * The when is exhaustive over the sealed DigestError, so a new subtype will not compile until it
 * gets a message here and a hint in recoverySuggestion. Terminal codes are compared as exact
 * strings. Any code not listed, including ones added later, falls to the generic failure text
 * instead of throwing. OcrQuota picks its text only from `day`; pagesNeeded, pagesRemaining and
 * resetsAt are not used in the message. These strings say what happened. recoverySuggestion
 * carries the action, so keep advice out of them.
 */
fun DigestError.humanMessage(): String = when (this) {
    is DigestError.NotSignedIn -> L("Sign in first to use cloud processing.")
    is DigestError.FileTooLarge -> L("This file is too large for cloud processing.")
    is DigestError.StorageFull -> L("Cloud storage is full. Free up space and sync again.")
    is DigestError.HashMismatch -> L("The upload was corrupted in transit. Please try again.")
    is DigestError.QuotaExhausted -> L("Monthly cloud processing quota reached. Upgrade to Plus for more.")
    is DigestError.OcrQuota -> if (day) L("You've used today's OCR pages") else L("Not enough OCR pages left this month")
    is DigestError.DailyLimit -> L("Daily submission limit reached. Please try again tomorrow.")
    is DigestError.JobInFlight -> L("Another book is being processed. Please wait for it to finish.")
    is DigestError.QueueFull -> L("The queue is full. Please wait for current jobs to finish.")
    is DigestError.Terminal -> when (failure) {
        "drm_protected" -> L("This book is DRM protected and can't be imported.")
        "unsupported_format" -> L("Unsupported format (Kindle print replica). Can't import.")
        "mobi_converter_unavailable" -> L("Cannot process Kindle format at this time. Please try again later.")
        "needs_ocr" -> L("This looks like a scanned book. Cloud processing can't read it yet.")
        "parse_failed" -> L("The server couldn't read this file. It may be damaged or in an unsupported format.")
        else -> L("Cloud processing failed on this file.")
    }
    is DigestError.Network -> L("Check your network. Cloud digest continues when you're back online.")
    is DigestError.BundleInvalid -> L("The processed book couldn't be saved on this device.")
}

/// A short, actionable follow-up for the same verdict. The message says what
/// happened; this says what the user can DO about it. Null for the verdicts
/// with no sensible action (permanent refusals) — an empty hint is
/// worse than no hint.
fun DigestError.recoverySuggestion(): String? = when (this) {
    is DigestError.NotSignedIn -> L("Sign in under Settings, then choose the file again to import.")
    is DigestError.FileTooLarge -> L("Cloud files are limited to 128MB. Please compress or split the file.")
    is DigestError.StorageFull -> L("Delete cloud copies or chats you no longer need, then try again.")
    is DigestError.HashMismatch -> L("Temporary file was cleared. Please choose the file again to upload.")
    is DigestError.QuotaExhausted -> L("You can keep reading. Try again after your monthly quota resets.")
    // The book itself still reads; only OCR is held back.
    is DigestError.OcrQuota -> L("You can still read this book as a plain file. OCR just won't run on it yet.")
    is DigestError.DailyLimit -> L("Please wait until tomorrow to choose the file again.")
    is DigestError.JobInFlight -> L("Please wait for the current file to finish, then choose this file again.")
    is DigestError.QueueFull -> L("Please wait for existing jobs to finish before submitting another book.")
    is DigestError.Terminal -> when (failure) {
        "drm_protected", "unsupported_format" -> null
        "needs_ocr" -> L("Try a PDF or EPUB that contains real text.")
        "parse_failed" -> L("Please choose the original file again. Torvimex will upload it with the correct file type.")
        else -> L("Temporary file was cleared. Please choose the file again to import.")
    }
    is DigestError.Network -> L("Please check your network connection, then choose the file again.")
    is DigestError.BundleInvalid -> L("Your original file is still readable. Choose the file again later to retry.")
}
