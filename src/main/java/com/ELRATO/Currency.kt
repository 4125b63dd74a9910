/*
 * Holds fixed interface text for six currency codes, each with one set of five strings. Every set
 * has a refresh label, a hint to press back twice to exit, and the title, description and button
 * text of an update prompt. Nothing here chooses a set: callers read the field whose suffix
 * matches the code they want.
 */
package com.ELRATO

import android.app.Application

class Currency: Application() {
    /**
     * Every set uses the same five field names and differs only in the suffix, so a new code needs
     * all five fields added with its suffix.
     */
    companion object {
        /* Thai Baht Text */
        val refresh_button_THB = "รีเฟรช"
        val back_button_THB = "แตะปุ่มย้อนกลับสองครั้งเพื่อออก"
        /**
         * The title_, desc_ and button_text_ fields of one suffix together make up that language's
         * update prompt.
         */
        val title_THB = "อัพเดทใหม่พร้อมใช้งาน"
        val desc_THB = "ดูเหมือนว่าคุณมีแอปเวอร์ชันเก่า โปรดอัปเดตเพื่อรับคุณสมบัติล่าสุดและประสบการณ์ที่ดีที่สุด"
        val button_text_THB = "อัปเดต"

        /* Vietnam Dong Text */
        val refresh_button_VND = "Làm mới"
        val back_button_VND = "Nhấn đúp vào nút quay lại để thoát"
        val title_VND = "Có bản cập nhật mới"
        val desc_VND = "Có vẻ như bạn có phiên bản ứng dụng cũ hơn. Vui lòng cập nhật để nhận được các tính năng mới nhất và trải nghiệm tốt nhất."
        val button_text_VND = "CẬP NHẬT"

        /* USD Text */
        val refresh_button_USD = "Refresh"
        val back_button_USD = "Double Tap back button to exit"
        val title_USD = "New Update Available"
        val desc_USD = "Looks like you have an older version of the app. Please update to get latest features and best experience."
        val button_text_USD = "UPDATE"

        /* Khmer Text */
        val refresh_button_KHR = "ធ្វើឱ្យស្រស់"
        val back_button_KHR = "ប៉ះប៊ូតុងថយក្រោយពីរដងដើម្បីចេញ"
        val title_KHR = "ការអាប់ដេតថ្មីអាចរកបាន"
        val desc_KHR = "មើលទៅអ្នកមានកំណែចាស់នៃកម្មវិធី។ សូមអាប់ដេតដើម្បីទទួលបានមុខងារថ្មីៗ និងបទពិសោធន៍ដ៏ល្អបំផុត។"
        val button_text_KHR = "ធ្វើបច្ចុប្បន្នភាព"

        /* Chinese Text */
        val refresh_button_CNY = "刷新"
        val back_button_CNY = "雙擊返回按鈕退出"
        val title_CNY = "有新的更新可用"
        val desc_CNY = "看起來您使用的是舊版本的應用程序。請更新以獲得最新功能和最佳體驗。"
        val button_text_CNY = "更新"

        /* Philippine Text */
        val refresh_button_PHP = "Refresh"
        val back_button_PHP = "I-double Tap ang back button para lumabas"
        val title_PHP = "Available ang Bagong Update"
        val desc_PHP = "Mukhang mayroon kang mas lumang bersyon ng app. Mangyaring mag-update upang makakuha ng mga pinakabagong feature at pinakamahusay na karanasan."
        val button_text_PHP = "I-UPDATE"
    }
}
