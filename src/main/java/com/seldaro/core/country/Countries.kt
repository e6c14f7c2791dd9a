/*
 * Builds the country list for dial-code pickers from a packed table, parsed once on first access
 * through the lazy delegate. Entries are separated by single spaces, and each one is a lowercase
 * two-letter region code, a plus sign and digits. The English country name comes from the JDK's
 * locale data rather than from the table. The list is sorted by that name, so its order does not
 * follow the table's order.
 */
package com.seldaro.core.country

import java.util.Locale

/** ISO 3166-1 alpha-2 code to international dial code (ITU-T E.164). */
private const val DIAL_CODES =
    "af+93 al+355 dz+213 as+1684 ad+376 ao+244 ai+1264 ag+1268 ar+54 am+374 aw+297 au+61 at+43 az+994 " +
    "bs+1242 bh+973 bd+880 bb+1246 by+375 be+32 bz+501 bj+229 bm+1441 bt+975 bo+591 ba+387 bw+267 br+55 " +
    "io+246 vg+1284 bn+673 bg+359 bf+226 bi+257 kh+855 cm+237 ca+1 cv+238 ky+1345 cf+236 td+235 cl+56 cn+86 " +
    "co+57 km+269 cg+242 cd+243 ck+682 cr+506 ci+225 hr+385 cu+53 cw+599 cy+357 cz+420 dk+45 dj+253 dm+1767 " +
    "do+1809 ec+593 eg+20 sv+503 gq+240 er+291 ee+372 sz+268 et+251 fk+500 fo+298 fj+679 fi+358 fr+33 " +
    "gf+594 pf+689 ga+241 gm+220 ge+995 de+49 gh+233 gi+350 gr+30 gl+299 gd+1473 gp+590 gu+1671 gt+502 " +
    "gg+44 gn+224 gw+245 gy+592 ht+509 hn+504 hk+852 hu+36 is+354 in+91 id+62 ir+98 iq+964 ie+353 im+44 " +
    "il+972 it+39 jm+1876 jp+81 je+44 jo+962 kz+7 ke+254 ki+686 xk+383 kw+965 kg+996 la+856 lv+371 lb+961 " +
    "ls+266 lr+231 ly+218 li+423 lt+370 lu+352 mo+853 mg+261 mw+265 my+60 mv+960 ml+223 mt+356 mh+692 " +
    "mq+596 mr+222 mu+230 yt+262 mx+52 fm+691 md+373 mc+377 mn+976 me+382 ms+1664 ma+212 mz+258 mm+95 " +
    "na+264 nr+674 np+977 nl+31 nc+687 nz+64 ni+505 ne+227 ng+234 nu+683 nf+672 kp+850 mk+389 mp+1670 " +
    "no+47 om+968 pk+92 pw+680 ps+970 pa+507 pg+675 py+595 pe+51 ph+63 pl+48 pt+351 pr+1787 qa+974 re+262 " +
    "ro+40 ru+7 rw+250 bl+590 sh+290 kn+1869 lc+1758 mf+590 pm+508 vc+1784 ws+685 sm+378 st+239 sa+966 " +
    "sn+221 rs+381 sc+248 sl+232 sg+65 sx+1721 sk+421 si+386 sb+677 so+252 za+27 kr+82 ss+211 es+34 lk+94 " +
    "sd+249 sr+597 se+46 ch+41 sy+963 tw+886 tj+992 tz+255 th+66 tl+670 tg+228 tk+690 to+676 tt+1868 " +
    "tn+216 tr+90 tm+993 tc+1649 tv+688 vi+1340 ug+256 ua+380 ae+971 gb+44 us+1 uy+598 uz+998 vu+678 " +
    "va+379 ve+58 vn+84 wf+681 ye+967 zm+260 zw+263"

/** Every country with its dial code and English name, sorted by name. */
val ALL_COUNTRIES: List<CountryCode> by lazy {
    // Splitting on exactly one space means the table must hold no doubled or trailing spaces,
    // since an entry without '+' would make indexOf return -1 and substring fail.
    DIAL_CODES.split(' ').map { entry ->
        val plus = entry.indexOf('+')
        // For "as+1684", plus is 2, so code is "as" and substring(plus) keeps the sign, giving
        // "+1684".
        val code = entry.substring(0, plus)
        // Dial codes are not unique ("gb", "gg", "im" and "je" all map to "+44"), so countryCode
        // is the field that tells entries apart.
        CountryCode(
            countryCode = code,
            countryPhoneCode = entry.substring(plus),
            countryName = Locale("", code.uppercase(Locale.ROOT)).getDisplayCountry(Locale.ENGLISH),
        )
    }.sortedBy { it.countryName }
}
